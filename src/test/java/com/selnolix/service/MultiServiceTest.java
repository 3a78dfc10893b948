/*
 * Tests the service's binder calls one by one against the TV that TvTest starts, with auto-connect
 * off so that only an explicit openDevConnect connects. Some tests play the TV themselves through
 * a ServerSocket on a free port, which controls timing and silence. Results are read from the acks
 * that TvTest records and from SharedPreferences.
 */
package com.selnolix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selnolix.protocol.GetServerPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import process.thread.BroadThread;

/** MultiService's jobs through its binder, with the TV stand-in; auto-connect is off here. */
public class MultiServiceTest extends TvTest {

	/**
	 * Auto-connect is turned off before boot because the service reads the setting as it starts.
	 */
	@Before
	public void start() {
		autoConnectOff();
		boot();
	}

	@Test
	public void bootCompletedStartsMultiService() {
		// This is a second BOOT_COMPLETED after the one in boot(); only the component of the start
		// request is checked.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(MultiService.class.getName(), request.getComponent().getClassName());
	}

	@Test
	public void getListenDeviceListsTheTvAndLeavesOutPhones() throws Exception {
		// 4 and 0x0100 fill the two shorts after the id. RulesTest shows the exact bytes.
		GetServerPacket phone = new GetServerPacket(0, "phone".length());
		phone.SetDeviceInfo((short) 4, (short) 0x0100, "phone");
		byte[] search = new byte[phone.sizeOf()];
		phone.format(search);
		try (DatagramSocket socket = new DatagramSocket()) {
			// UDP may drop packets and the service may not be listening yet, so the search is sent
			// again on every poll.
			await("the TV and a phone in the search", 20000, () -> {
				try {
					// The phone's entry is length 13 (8 + 5 name bytes), type 112 (0x70), id 0, 4,
					// 256, the name, and 8001 by default because the name has no port tag.
					socket.send(new DatagramPacket(search, search.length, InetAddress.getLoopbackAddress(), 8009));
					return !binder.getListenDevice().isEmpty()
							&& BroadThread.connMap.containsValue("127.0.0.1&13&112&0&4&256&phone&8001");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}
		// The phone is in connMap but not in this list, which keeps only the TV.
		List<DeviceInfo> devices = binder.getListenDevice();
		assertEquals(1, devices.size());
		DeviceInfo device = devices.get(0);
		assertEquals("127.0.0.1", device.getIp());
		assertEquals(TV_NAME, device.getModel());
		assertEquals("8001", device.getTcpPort());
		// 767 is the device type the TV announces (TvStandIn.TV).
		assertEquals(767, device.getType());
	}

	@Test
	public void openDevConnectConnectsAndSavesTheTv() throws Exception {
		// These are the same "connIP" keys that AutoConnectTest writes to make the service
		// reconnect.
		connect();
		SharedPreferences prefs = app.getSharedPreferences("connIP", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", prefs.getString("connect_ip", null));
		assertEquals(TV_NAME, prefs.getString("connect_name", null));
		assertEquals(767, prefs.getInt("connect_dev_type", 0));
		assertEquals(8001, prefs.getInt("connect_dev_tcpport", 0));
	}

	@Test
	public void stateCallsTellTheConnectedTv() throws Exception {
		assertFalse(binder.isDevConnect());
		connect();
		assertTrue(binder.isDevConnect());
		assertEquals("127.0.0.1", binder.getConnSvrIP());
		assertEquals(TV_NAME, binder.getConnSvrName());
		assertEquals(767, binder.getConnDevType());
		binder.setConnSvrVersion(7);
		assertEquals(7, binder.getConnSvrVersion());
	}

	@Test
	public void keysReachTheTvAndItsFramesComeBackButAliveAcks() throws Exception {
		connect();
		// 115 is VOLUME_UP on the TV, which answers with a 0x4003 frame holding the key and the
		// new volume.
		byte[] key = keyPacket(115);
		binder.sendCtrCmd(key);
		await("the TV's state frame", 10000, () -> !stateAcks.isEmpty());
		// Byte 3 is 0x03 only for key frames, since alive frames end in 0x00. The last one is
		// taken.
		assertArrayEquals(key, tv.frames.stream().filter(f -> f[3] == 0x03).reduce((a, b) -> b).get());
		// Bytes 2–3 form the type big-endian: 0x40 << 8 | 0x03 = 0x4003.
		assertEquals(0x4003, ((stateAcks.get(0)[2] & 0xff) << 8) | (stateAcks.get(0)[3] & 0xff));
		assertEquals(115, stateAcks.get(0)[5]);
		// The heartbeat goes out every ~3 s and the TV acks it; no ack is broadcast.
		tv.frames.clear();
		await("a heartbeat", 10000, () -> !tv.frames.isEmpty());
		// One more second lets any broadcast for the heartbeat's ack arrive, so the count would
		// show it.
		AppRun.runLooper(1000);
		assertEquals(1, stateAcks.size());
	}

	@Test
	public void framesCutBetweenTwoReadsComeBackWhole() throws Exception {
		// Backlog 5, a free port, loopback only. The test is the TV here, so it can control when
		// bytes arrive.
		try (ServerSocket slowTv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			binder.openDevConnect("127.0.0.1", "Slow TV", slowTv.getLocalPort());
			try (Socket remote = slowTv.accept()) {
				// Length 4, type 0x4003, key 115, state 21.
				byte[] frame = {0, 4, 0x40, 0x03, 0, 115, 0, 21};
				// Three bytes, not even the 4-byte head, and then a 1.5 s pause. The service's
				// first read sees only part of the frame, and the test expects all 8 bytes in one
				// broadcast.
				remote.getOutputStream().write(frame, 0, 3);
				Thread.sleep(1500);
				remote.getOutputStream().write(frame, 3, 5);
				await("the TV's state frame", 10000, () -> !stateAcks.isEmpty());
				assertArrayEquals(frame, stateAcks.get(0));
			}
		}
	}

	@Test
	public void openDevConnectToNoTvSaysItFailed() throws Exception {
		int closedPort;
		// The port is bound and then closed, so it is free and nothing listens on it; the connect
		// is refused.
		try (ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			closedPort = gone.getLocalPort();
		}
		binder.openDevConnect("127.0.0.1", "No TV", closedPort);
		awaitConnectAck("Q_Q CONNECT FAILED@连接失败:127.0.0.1");
	}

	@Test
	public void closeDevConnectClosesTheConnection() throws Exception {
		connect();
		binder.closeDevConnect();
		awaitConnectAck("Q_Q CONNECT CLOSE@连接关闭:127.0.0.1");
		assertFalse(binder.isDevConnect());
	}

	@Test
	public void silentTvEndsInExceptionAndAReconnect() throws Exception {
		// The socket is never accept()ed. The connect still succeeds through the backlog, but
		// nothing is ever answered.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			binder.openDevConnect("127.0.0.1", "Silent TV", silent.getLocalPort());
			awaitConnectAck("(^_^) CONNECT SUCCESS@建立连接:127.0.0.1");
			awaitConnectAck("Q_Q CONNECT EXCEPTION@连接关闭: 127.0.0.1");
			// The count is taken after the exception ack, so the next entry has to come from a
			// reconnect.
			int successes = connectAcks.size();
			await("a reconnect", 15000, () -> connectAcks.size() > successes);
			assertEquals("(^_^) CONNECT SUCCESS@建立连接:127.0.0.1", connectAcks.get(successes));
		}
	}

	@Test
	public void timeTickRestartsTheServiceWhenItIsNotRunning() {
		// The start request left by boot() is cleared, so only the tick's request is seen.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MultiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
