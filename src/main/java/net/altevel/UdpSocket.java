/*
 * Broadcasts a device discovery packet from this phone and collects the replies that come back.
 * send() puts a GetServerPacket carrying the device name on a short-lived socket to the broadcast
 * address on port 8000. StartListen(), run on its own thread through run(), waits on port 8009 and
 * turns each reply into an ampersand-separated record with ByteToString. It stores the record in
 * the static connMap under the sender's IP. It then rebuilds m_searchData as a pipe-separated list
 * of every stored record, which getUdpSearchData() hands out; close() ends the wait by closing the
 * socket.
 */
package net.altevel;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.selnolix.protocol.BaseProtocol;
import com.selnolix.protocol.GetServerPacket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import util.comm.ActionEventConfig.DeviceType;
import util.comm.ToolClass;

public class UdpSocket implements Runnable {
	private static int UDP_REV_PORT = 8009; 
	private static int UDP_SEND_PORT = 8000; 
	/**
	 * Static, so every instance shares it; keyed by the sender IP converted to a long, value is
	 * "ip&record".
	 */
	public  static Map<Long,String> connMap= new HashMap<Long,String>();
	/**
	 * Static, so each new instance replaces the lock the listener of an earlier instance acquires.
	 */
	private static WifiManager.MulticastLock lock;
	private InetAddress m_broadcastAddress;
	private DatagramSocket m_udpSocket;
	public Boolean IsThreadDisable = false;

	private String m_searchData = null;
	public UdpSocket(WifiManager manager) throws IOException {
		lock = manager.createMulticastLock("UDPwifi");
		// Throws if the broadcast address constant cannot be resolved, so no instance is created.
		m_broadcastAddress = InetAddress.getByName(UdpService.BROADCAST_ADDRESS);
	}

	/**
	 * 发送UDP数据包
	 */
	public void send(String devName)   {

		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// The packet is built fresh on every call with service type 0 and software version 4.
		GetServerPacket s_broadpacket = new GetServerPacket(0,devName.length()); 
		s_broadpacket.SetDeviceInfo((short)4, (short)DeviceType.MOBILE.getValue(), devName);
		byte[] s_buffer = new byte[s_broadpacket.sizeOf()];
		s_broadpacket.format(s_buffer);

		// Sent to port 8000, while replies are expected on the separate listening port 8009.
		DatagramPacket dp = new DatagramPacket(s_buffer, s_buffer.length, m_broadcastAddress, UDP_SEND_PORT);

		try {
			s.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		s.close();
	}
	/**
	 * Does nothing before StartListen has opened the socket.
	 */
	public void close() {
		if(m_udpSocket!=null)
			m_udpSocket.close();
	}

	/**
	 * Written by the listener thread; null until the first non-empty datagram, and after that
	 * always the full pipe list from getNetIpAddrList, not the single latest reply.
	 */
	public String getUdpSearchData() {
		return m_searchData;
	}
	
	/**
	 * Splits a reply into fixed header fields at byte offsets 0, 2, 4, 8 and 10, then a trailing
	 * UTF-8 name. Each field is copied into a buffer one byte longer, with a zero after it, before
	 * BaseProtocol converts it. Returns "" for fewer than 12 bytes and null when the name part has
	 * at most one byte.
	 */
	public static String ByteToString(byte[] byt) {
		String tmp ="";
		if(byt.length < 12) return tmp;
		byte[] byt_len = new byte[3];
		System.arraycopy(byt, 0, byt_len, 0, 2);
		byt_len[2] = 0;
		short len =BaseProtocol.byteToShort(byt_len);
		byte[] byt_cmd = new byte[3]; 
		System.arraycopy(byt, 2, byt_cmd, 0, 2);
		byt_cmd[2] = 0;
		short cmd = BaseProtocol.byteToShort(byt_cmd);
		
		byte[] byt_id = new byte[5]; 
		System.arraycopy(byt, 4, byt_id, 0, 4);
		byt_id[4] = 0;
		int id = BaseProtocol.byteToInt(byt_id);
		
		byte[] byt_version = new byte[3]; 
		System.arraycopy(byt, 8, byt_version, 0, 2);
		byt_version[2] = 0;
		short dev_version = BaseProtocol.byteToShort(byt_version);
		
		byte[] byt_type = new byte[3]; 
		System.arraycopy(byt, 10, byt_type, 0, 2);
		byt_type[2] = 0;
		short dev_type = BaseProtocol.byteToShort(byt_type);
		
		// A 20-byte reply gives an 8-byte name.
		byte[] byt_name = new byte[byt.length-12]; 
		System.arraycopy(byt, 12, byt_name, 0, byt.length-12);
		if(byt_name.length <= 1) return null;
		
		String str_name = null ;
		String str_port = null;
		try {
			str_name = new String(byt_name, "UTF-8");
			int portStart = str_name.indexOf("[port:");
			// For "Box[port:9000]": portStart is 3, "]" is searched from 9 and found at 13, and 12
			// >= 9, so the port is "9000" and the name is "Box". For "Box[port:]" portEnd is 9 and
			// 8 < 9, so the name stays whole and the port falls back to 8001.
			int portEnd = portStart < 0 ? -1 : str_name.indexOf("]", portStart + 6);
			if(portStart >= 0 && portEnd - 1 >= portStart + 6) {
				str_port = str_name.substring(portStart+6, portEnd);
				str_name = str_name.substring(0, portStart);
			}
			else str_port = "8001";	
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Result has the form "len&cmd&id&version&type&name&port".
		tmp =len+"&";
		tmp =tmp+cmd+"&";
		tmp =tmp+id+"&";
		tmp =tmp+dev_version+"&";
		tmp =tmp+dev_type+"&"+str_name.trim()+"&"+str_port;
		return tmp;
	}
	
	/**
	 * Wraps every stored value in pipes, e.g. two entries give "|a|b|", in HashMap order. An empty
	 * map gives a fixed two-item menu: search again and quit search.
	 */
	private String getNetIpAddrList() {
		if (!connMap.isEmpty()) {
			String tempIP = "|";
			Set<Long> set = connMap.keySet();
			for (Iterator<Long> iter = set.iterator(); iter.hasNext();) {
				Long element = iter.next();
				android.util.Log.d("UdpSocket", "IP: " + connMap.get(element));
				tempIP += connMap.get(element);
				tempIP += "|";
			}
			android.util.Log.d("UdpSocket", "getNetIpAddrList: " + tempIP);
			return tempIP;
		} else {
			android.util.Log.d("UdpSocket", "connMap.isEmpty()");
			return "|<R>重新搜索|<Q>退出搜索|";
		}
	}

	public   void run() {
		StartListen();
	}	
	

	public void StartListen() {
		// Datagrams longer than 128 bytes are cut to this size by receive.
		byte[] message = new byte[128];
		try {
			// If port 8009 is already bound, the SocketException is only printed and the method
			// returns without listening.
			m_udpSocket = new DatagramSocket(UDP_REV_PORT);
			m_udpSocket.setBroadcast(true);
			DatagramPacket dp = new DatagramPacket(message, message.length);
			try {
				// The flag is checked only between receives. close() makes a blocked receive
				// throw, which releases the lock and ends the loop.
				while (!IsThreadDisable) {
					android.util.Log.d("UDP receive", "准备接收");
					// The multicast lock is held only while waiting, so Wi-Fi delivers broadcast
					// packets during the receive.
					lock.acquire();
					m_udpSocket.receive(dp);
					lock.release();
					if(dp.getLength() < 1) {
						android.util.Log.e("UdpSocket","recv packet buffer.length: "+ dp.getLength());
					}
					if (dp.getLength() > 0) {
						// getAddress().toString() is "host/ip" or "/ip"; the part after the slash
						// is the text address, and requiring a dot keeps only IPv4 senders.
						String ip = dp.getAddress().toString().split("/")[1];
						if (ip.indexOf(".") > 0) {
							// Only the received bytes are passed, not the rest of the reused
							// 128-byte buffer.
							m_searchData = UdpSocket.ByteToString(Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength()));
							android.util.Log.d("UdpSocket","ip.indexOf(\".\") > 0 "+ip+ " sendingBroad buffer: " + m_searchData);
							// Only the first reply from an address is stored; later replies from
							// it do not replace the record.
							if(connMap.get(ToolClass.getStringIpToLong(ip))==null)
								connMap.put(ToolClass.getStringIpToLong(ip), ip+"&"+m_searchData);
						}
						// The list is rebuilt after every non-empty packet, including ones from
						// non-IPv4 senders.
						m_searchData = getNetIpAddrList();
					}
				}
			} catch (IOException e) {
				lock.release();
				e.printStackTrace();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}
}
