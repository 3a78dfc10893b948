/*
 * Runs a server search through a BroadThread and reports what it found. Open() builds a
 * GetServerPacket from the device model with service type 0 and starts a BroadThread with its
 * bytes. reSetPacket swaps the bytes that thread sends. Get() renders the thread's shared connMap
 * as a pipe list, and Close() clears the thread's run flag. The thread reference is static, so all
 * instances control the same search.
 */
package process.inf;

import android.os.Build;
import android.util.Log;

import com.selnolix.protocol.GetServerPacket;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import process.thread.BroadThread;

import util.comm.ActionEventConfig.DeviceType;

public class IGetIp{
	private static final String TAG = "IGetIp";

	
	/**
	 * Clear and closeScan return at once while this is null.
	 */
	private static BroadThread sendThread = null;

	private String ipList= "";
	
	private  String localIp = null;
	
	private   int  mServiceType = 0;
	private 	byte[] s_buffer = null;
	private  GetServerPacket s_broadpacket = null;

// 建立线程，建立UDP socket, 广播udp数据包
	private void IpThreadStart(int ServiceType) {		
		Log.i(TAG, "IpThreadStart,ServiceType: "+ServiceType);		
			mServiceType = ServiceType;
		
		// The model name's length sizes the packet, so the buffer matches the name exactly.
		String devName= Build.MODEL;
		// The first search sends software version 4; reSetPacket sends 3.
		s_broadpacket = new  GetServerPacket(ServiceType,devName.length()); 
		s_broadpacket.SetDeviceInfo((short)4, (short)DeviceType.MOBILE.getValue(), devName);
		s_buffer = new byte[s_broadpacket.sizeOf()];
		s_broadpacket.format(s_buffer);
		Log.e(TAG, "s_broadpacket: "+s_broadpacket.printf(s_buffer));

		try {
			// If the constructor throws, sendThread keeps its previous value and no search runs.
			sendThread = new BroadThread(s_buffer);	
			sendThread.start();
			Log.i(TAG, "ip search Thread Start! ");
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}


	private void closeScan() {
		Log.d(TAG, "closeScan");
		if (sendThread == null) {
			return;
		}
		try {
			sendThread.run_flag = false;
			// The thread is not joined; the 1.5 s pause only gives it time to notice the cleared
			// flag.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}

// 获取ip列表
	private String getNetIpAddrList() {
		Log.d(TAG, "getNetIpAddrList !");
		Map<Long,String> connMap = BroadThread.connMap;
		if (!connMap.isEmpty()) {
			// Same format as the listener side: "|a|b|" for two entries, or the fixed retry/quit
			// menu when empty.
			ipList = "|";
			Set<Long> set = connMap.keySet();
			for (Iterator<Long> iter = set.iterator(); iter.hasNext();) {
				Long element = iter.next();
				Log.d(TAG, "IP: " + connMap.get(element));
				ipList += connMap.get(element);
				ipList += "|";
			}
			Log.d(TAG, "getNetIpAddrList: " + ipList);
		} else {
			Log.d(TAG, "connMap.isEmpty()");
			ipList = "|<R>重新搜索|<Q>退出搜索|";
		}
		return ipList;
	}
	
	
	
	private void Open(int ServiceType) {
		Log.i(TAG, "Open interface: "+ServiceType);
		IpThreadStart(ServiceType);
	}

	public void Open() {
		Open(0);
	}
	
	public void Clear() {
		if (sendThread == null) {
			return;
		}
		try {
			sendThread.ClearDataSet();
			// Waits 2 s after clearing so the thread can refill its set before the next Get.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebuilds the packet for a new service type. A running thread gets the new bytes for its next
	 * broadcasts. With no thread, the method only waits 3 s and the bytes stay in the field until
	 * a later search uses them.
	 */
	public void reSetPacket(int Type) {
		Log.i(TAG, "mServiceType!=Typeold "+mServiceType+"new "+Type);
		s_broadpacket=null;
		s_buffer=null;
		String devName= Build.MODEL;
		s_broadpacket = new  GetServerPacket(Type,devName.length()); 
		s_broadpacket.SetDeviceInfo((short)3, (short)DeviceType.MOBILE.getValue(), devName);
		s_buffer = new byte[s_broadpacket.sizeOf()];
		s_broadpacket.format(s_buffer);
		if(sendThread==null){
			try {
			     Thread.sleep(3000);
			 } catch (InterruptedException e) {
				    e.printStackTrace();
			 }
		}else{
			sendThread.g_buffer = s_buffer;//搜服务端ip增加类型各自的包
		}
		 mServiceType = Type;
	}
	
	
	public String Get(int Type) {		
		// The list is rebuilt from the current connMap on every call.
		getNetIpAddrList();
		return ipList;
	}

	public boolean Close() {
		Log.d(TAG, "Close");
		closeScan();
		// Always reports success, whatever closeScan did.
		return true;
	}
}
