/*
 * Checks the parsing and formatting rules that work without a TV: list strings, packet bytes,
 * answer bytes and parcels. Each expected value is written out so that byte layouts can be read
 * here. The port tests poll until UDP 8000 and 8009 can be bound again, since search threads
 * release them asynchronously.
 */
package com.selnolix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.selnolix.protocol.ATVRemotePacket;
import com.selnolix.protocol.AlivePacket;
import com.selnolix.protocol.GetServerPacket;
import com.selnolix.protocol.SendUdpInfoPacket;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.altevel.UdpSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import process.inf.IGetIp;
import process.thread.BroadThread;
import process.thread.UdpSearchThread;

/** The rules under the jobs that need no TV: list parsing, packet formats, answer parsing, parcels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void formatIpListTurnsVersionedEntriesIntoFieldsAndKeepsPlainOnes() {
		// Entries split on "|". Fields 0, 4, 5, 6 and 7 of an "&" entry become "ip@4#5-6:7", and
		// "<R>…" stays as it is.
		CharSequence[] items = CTools.GetFormatIPList("|127.0.0.1&26&16496&0&6&767&Test TV&8001|<R>重新搜索|");
		assertArrayEquals(new CharSequence[] {"127.0.0.1@6#767-Test TV:8001", "<R>重新搜索"}, items);
		// A lone "|" comes back unchanged as one item.
		assertArrayEquals(new CharSequence[] {"|"}, CTools.GetFormatIPList("|"));
		assertArrayEquals(new CharSequence[] {"127.0.0.1@6#767-Test TV:8001", null},
				CTools.GetFormatIPList("|127.0.0.1&|127.0.0.1&26&16496&0&6&767&Test TV&8001|"));
	}

	@Test
	public void countDoesNotOverlapMatches() {
		// "|a|b|" holds three bars. In "aaa", "aa" counts once because a match does not reuse
		// characters.
		assertEquals(3, CTools.count("|a|b|", "|"));
		assertEquals(1, CTools.count("aaa", "aa"));
	}

	@Test
	public void packetsFormatTheirBytesBigEndian() {
		GetServerPacket search = new GetServerPacket(0, "phone".length());
		search.SetDeviceInfo((short) 4, (short) 0x0100, "phone");
		// The length 13 counts everything after the 4-byte length/type head: id 4 + two shorts 4 +
		// "phone" 5.
		assertArrayEquals(new byte[] {0, 13, 0, 0x70, 0, 0, 0, 0, 0, 4, 1, 0, 'p', 'h', 'o', 'n', 'e'}, format(search));
		ATVRemotePacket key = new ATVRemotePacket();
		key.SetData((short) 403);
		// The key packet has length 2 and type 0x1003, and 403 = 0x0193 gives bytes 0x01, 0x93.
		assertArrayEquals(new byte[] {0, 2, 0x10, 0x03, 0x01, (byte) 0x93}, format(key));
		assertArrayEquals(new byte[] {0, 0, 0x10, 0}, format(new AlivePacket()));
		// A name out of ASCII: the header and the size count its UTF-8 bytes.
		GetServerPacket named = new GetServerPacket(0, "电视".length());
		named.SetDeviceInfo((short) 4, (short) 0x0100, "电视");
		byte[] name = "电视".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(ByteBuffer.allocate(18).putShort((short) 14).putShort((short) 0x70).putInt(0)
				.putShort((short) 4).putShort((short) 0x0100).put(name).array(), format(named));
		SendUdpInfoPacket info = new SendUdpInfoPacket("电视".length());
		info.SetDeviceInfo(0, (short) 3, (short) 256, "电视");
		// SendUdpInfoPacket uses type 0x4070, the same type the TV announces with.
		assertArrayEquals(ByteBuffer.allocate(18).putShort((short) 14).putShort((short) 0x4070).putInt(0)
				.putShort((short) 3).putShort((short) 256).put(name).array(), format(info));
	}

	private static byte[] format(com.selnolix.protocol.BaseProtocol packet) {
		byte[] bytes = new byte[packet.sizeOf()];
		packet.format(bytes);
		return bytes;
	}

	private static byte[] answer(String name) {
		byte[] label = name.getBytes(StandardCharsets.UTF_8);
		// Builds an answer laid out like the TV's: length 8 + label, type 0x4070, id 0, version 6,
		// type 767, then the label.
		return ByteBuffer.allocate(12 + label.length).putShort((short) (8 + label.length)).putShort((short) 0x4070)
				.putInt(0).putShort((short) 6).putShort((short) 767).put(label).array();
	}

	@Test
	public void broadThreadReadsTheTvsAnswer() {
		// "Test TV[port:8123]" is 18 bytes, so length is 26, and 16496 = 0x4070. The tag leaves
		// the name and becomes the port. Without a tag the length is 15 and the port defaults to
		// 8001. Fewer than the 12 head bytes give an empty result.
		assertEquals("26&16496&0&6&767&Test TV&8123", BroadThread.ByteToString(answer("Test TV[port:8123]")));
		assertEquals("15&16496&0&6&767&Test TV&8001", BroadThread.ByteToString(answer("Test TV")));
		assertEquals("", BroadThread.ByteToString(new byte[11]));
	}

	@Test
	public void udpSocketReadsTheTvsAnswer() {
		assertEquals("26&16496&0&6&767&Test TV&8123", UdpSocket.ByteToString(answer("Test TV[port:8123]")));
		assertEquals("15&16496&0&6&767&Test TV&8001", UdpSocket.ByteToString(answer("Test TV")));
	}

	@Test
	public void searchThreadsGiveTheirPortsBack() throws Exception {
		UdpSearchThread listener = new UdpSearchThread();
		listener.listen();
		listener.unListen();
		// After unListen(), UDP 8000 must come free again.
		awaitFree(8000);
		IGetIp first = new IGetIp();
		first.Open();
		new IGetIp().Open(); // 8009 is taken: the one shared broadcast thread stays the first's
		first.Close();
		// 8009 must come free once the first closes, though a second Open happened in between.
		awaitFree(8009);
	}

	private static void awaitFree(int udpPort) throws InterruptedException {
		// Up to 51 tries, 100 ms apart, about 5 s, because the ports are released by threads that
		// stop late.
		for (int tries = 0;; tries++) {
			try {
				new DatagramSocket(udpPort).close();
				return;
			} catch (SocketException e) {
				if (tries == 50) {
					throw new AssertionError("UDP port " + udpPort + " still taken", e);
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void deviceInfoCrossesTheBinderWhole() {
		// The arguments are version 6 and type 767. The TCP port is set separately, as a string.
		DeviceInfo device = new DeviceInfo("127.0.0.1", (short) 6, (short) 767, "Test TV");
		device.setTcpPort("8123");
		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		// Rewinds the parcel so it is read back from the start.
		parcel.setDataPosition(0);
		DeviceInfo copy = DeviceInfo.CREATOR.createFromParcel(parcel);
		assertEquals("127.0.0.1", copy.getIp());
		assertEquals(6, copy.getVersion());
		assertEquals(767, copy.getType());
		assertEquals("Test TV", copy.getModel());
		assertEquals("8123", copy.getTcpPort());
	}
}
