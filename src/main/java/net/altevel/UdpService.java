package net.altevel;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * process/net包 由于承担传送功能. operate with datagram(包含了错误处理时可能会出现的操作).
 */

public class UdpService {

	private static final String TAG = "UdpService";

	/** Where search packets go: the system property broadcast.address, else 255.255.255.255. */
	public static final String BROADCAST_ADDRESS = System.getProperty("broadcast.address", "255.255.255.255");

	/**
	 * create a new datagram socket according to a given port
	 */
	public static DatagramSocket CreateBroadUdpSocket(final int udp_svr_port,
			final int time_out) {
		// Returns null when binding the port fails. time_out is in milliseconds, and 0 means wait
		// forever.
		DatagramSocket sock = null;
		try {
			// 创建监听服务器同步数据的Socket
			sock = new DatagramSocket(udp_svr_port);
			if (sock == null) {
				Log.e(TAG, "CreateUdpSocket: socket == null");
			}
			// 指定超时时间
			sock.setSoTimeout(time_out);
			sock.setBroadcast(true);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}

		return sock;
	}

	/**
	 * create an internet address
	 * 
	 * @return InetAddress
	 */
	public static InetAddress CreateInetAddress(final String hostName) {
		// Returns null when the name cannot be resolved, so callers must check before building
		// packets.
		InetAddress add = null;
		try {
			add = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return add;
	}

	/**
	 * create a new datagram packet according to given datas
	 * 
	 * @return DatagramPacket
	 */
	public static DatagramPacket CreateDatagramPacket(final byte[] buf,
			final int length, InetAddress inetAddress, final int port)
			throws IOException {
		// length must not exceed buf.length, otherwise the DatagramPacket constructor throws
		// IllegalArgumentException.
		DatagramPacket packet = new DatagramPacket(buf, length, inetAddress,
				port);

		if (packet == null) {
			Log.e(TAG, "CreateDatagramPacket: packet == null");
		}
		return packet;
	}

	/**
	 * create a new datagram packet to use with receive
	 * 
	 * @return DatagramPacket
	 */
	public static DatagramPacket CreateDatagramPacket(final byte[] buf,
			final int length) throws IOException {
		DatagramPacket packet = new DatagramPacket(buf, length);

		if (packet == null) {
			Log.e(TAG, "CreateDatagramPacket: packet == null");
		}
		return packet;
	}

}
