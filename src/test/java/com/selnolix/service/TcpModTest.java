package com.selnolix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import util.comm.myQueue;

/** TcpMod, the connection for other code, on the TV stand-in. */
public class TcpModTest extends TvTest {

	@Test
	public void theTvsFramesComeOutOfTheReceivedDataSets() throws Exception {
		autoConnectOff();
		boot();
		TcpMod tcp = new TcpMod("127.0.0.1", 8001);
		assertTrue(tcp.isConnSuccess);
		byte[] key = keyPacket(403);
		tcp.sendData(key);
		List<byte[]> received = new ArrayList<>();
		await("the TV's state frame", 10000, () -> received.addAll(tcp.getTcpConnRecvDataSet()));
		assertArrayEquals(new byte[] {0, 4, 0x40, 0x03, 0x01, (byte) 0x93, 0, 2}, received.get(0));
		myQueue<byte[]> one = tcp.getTcpConnRecvDataSet();
		assertNotSame(one, tcp.getTcpConnRecvDataSet());
		tcp.stopConn();
	}
}
