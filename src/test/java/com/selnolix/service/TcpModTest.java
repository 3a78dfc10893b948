/*
 * Tests TcpMod, which connects in its constructor, on the TV, and then tests TcpService against a
 * plain ServerSocket. TcpService's static slot array is viewed live through Arrays.asList, so it
 * is checked before and after calls.
 */
package com.selnolix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.solvonix.TcpService;

import org.junit.Test;

import util.comm.myQueue;

/** TcpMod, the connection for other code, on the TV stand-in, and the TcpService under it. */
public class TcpModTest extends TvTest {

	@Test
	public void theTvsFramesComeOutOfTheReceivedDataSets() throws Exception {
		autoConnectOff();
		boot();
		TcpMod tcp = new TcpMod("127.0.0.1", 8001);
		// The constructor connects before returning, so the flag can be read at once.
		assertTrue(tcp.isConnSuccess);
		byte[] key = keyPacket(403);
		tcp.sendData(key);
		List<byte[]> received = new ArrayList<>();
		// addAll is true once anything arrived, which ends the wait. Every call hands out a new
		// set, so frames are gathered across calls.
		await("the TV's state frame", 10000, () -> received.addAll(tcp.getTcpConnRecvDataSet()));
		// 403 is CHANNEL_UP: this JVM's TV moves from channel 1 to 2, the last short.
		assertArrayEquals(new byte[] {0, 4, 0x40, 0x03, 0x01, (byte) 0x93, 0, 2}, received.get(0));
		myQueue<byte[]> one = tcp.getTcpConnRecvDataSet();
		// Each call returns a different queue, so a caller has to keep what it took.
		assertNotSame(one, tcp.getTcpConnRecvDataSet());
		tcp.stopConn();
	}

	@Test
	public void tcpServiceSwitchesServersClosesWholeAndHearsTheTvHangUp() throws Exception {
		try (ServerSocket tv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			List<String> slots = Arrays.asList(TcpService.thread_ip_used_que);
			long before = slots.stream().filter("127.0.0.1"::equals).count();
			TcpService ts = new TcpService();
			assertTrue(ts.createConnect("127.0.0.1", tv.getLocalPort()));
			assertTrue(ts.createConnect("localhost", tv.getLocalPort()));
			assertEquals(before, slots.stream().filter("127.0.0.1"::equals).count());
			tv.accept();
			// The first connection stays open in the backlog. The second, which is current, is
			// accepted and closed, so ReadData sees end of stream, -1.
			tv.accept().close();
			assertEquals(-1, ts.ReadData());
			assertEquals(0, ts.closeConnect());
			assertFalse(slots.contains("localhost"));
		}
	}
}
