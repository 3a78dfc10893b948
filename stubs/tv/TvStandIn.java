/*
 * TV stand-in: a plain replacement for the TV, a device that is not rebuilt here. It speaks the TV
 * protocol as the app's code gives it (shared/PROJECT.md), on 127.0.0.1 only:
 * - UDP: binds port 8000 when it is free and answers each search packet (type 0x0070) to the
 *   sender's address, port 8009, with a 12-byte head (data length, type, id, version, device type
 *   767) and its name with a [port:N] tag; it also sends that announcement to port 8000 every two
 *   seconds.
 * - TCP (port 8001 unless told otherwise): answers each alive packet (0x1000) with an alive ack
 *   (0x4001) and each key packet (0x1003) with a state frame (0x4003: the key, then the volume or
 *   channel that the TV now holds), and prints each frame it gets.
 * Run alone: java stubs/tv/TvStandIn.java [name] [tcp port]
 */
package tv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class TvStandIn implements Closeable {
	static final InetAddress HOST = InetAddress.getLoopbackAddress();
	static final int SEARCH_PORT = 8000, PHONE_PORT = 8009;
	static final short SEARCH = 0x0070, ANNOUNCE = 0x4070, ALIVE = 0x1000, ALIVE_ACK = 0x4001;
	static final short KEY = 0x1003, STATE = 0x4003, VERSION = 6, TV = 767;
	static final short VOLUME_UP = 115, VOLUME_DOWN = 114, CHANNEL_UP = 403, CHANNEL_DOWN = 402;

	/** Each whole frame that the TV got over TCP, in order. */
	public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private final byte[] announcement;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final List<Socket> remotes = new CopyOnWriteArrayList<>();
	private volatile boolean open = true;
	private int volume = 20, channel = 1;

	public TvStandIn(String name, int tcpPort) throws IOException {
		byte[] label = (name + "[port:" + tcpPort + "]").getBytes(StandardCharsets.UTF_8);
		announcement = ByteBuffer.allocate(12 + label.length).putShort((short) (8 + label.length))
				.putShort(ANNOUNCE).putInt(0).putShort(VERSION).putShort(TV).put(label).array();
		udp = bindSearchPort();
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(HOST, tcpPort));
		System.out.println("TV stand-in \"" + name + "\": TCP " + HOST.getHostAddress() + ":" + tcpPort
				+ ", UDP " + udp.getLocalPort());
		start(this::answerSearches);
		start(this::announce);
		start(this::acceptRemotes);
	}

	public static void main(String[] args) throws Exception {
		new TvStandIn(args.length > 0 ? args[0] : "Living Room TV",
				args.length > 1 ? Integer.parseInt(args[1]) : 8001);
		Thread.sleep(Long.MAX_VALUE);
	}

	private static DatagramSocket bindSearchPort() throws IOException {
		try {
			return new DatagramSocket(new InetSocketAddress(HOST, SEARCH_PORT));
		} catch (BindException e) {
			return new DatagramSocket(new InetSocketAddress(HOST, 0));
		}
	}

	private static void start(Runnable job) {
		Thread thread = new Thread(job, "tv-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void answerSearches() {
		byte[] buffer = new byte[128];
		while (open) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				if (packet.getLength() >= 4 && ByteBuffer.wrap(buffer).getShort(2) == SEARCH) {
					udp.send(new DatagramPacket(announcement, announcement.length, packet.getAddress(), PHONE_PORT));
				}
			} catch (IOException e) {
				// closed, or a passing fault: the loop looks at open
			}
		}
	}

	private void announce() {
		while (open) {
			try {
				udp.send(new DatagramPacket(announcement, announcement.length, HOST, SEARCH_PORT));
				Thread.sleep(2000);
			} catch (IOException | InterruptedException e) {
				// closed, or a passing fault: the loop looks at open
			}
		}
	}

	private void acceptRemotes() {
		while (open) {
			try {
				Socket remote = tcp.accept();
				remotes.add(remote);
				start(() -> serve(remote));
			} catch (IOException e) {
				// closed: the loop looks at open
			}
		}
	}

	private void serve(Socket remote) {
		try (remote) {
			DataInputStream in = new DataInputStream(remote.getInputStream());
			OutputStream out = remote.getOutputStream();
			while (true) {
				int length = in.readUnsignedShort();
				short type = in.readShort();
				byte[] data = new byte[length];
				in.readFully(data);
				ByteBuffer frame = ByteBuffer.allocate(4 + length).putShort((short) length).putShort(type).put(data);
				frames.add(frame.array());
				System.out.printf("TV got frame type 0x%04x, %d data bytes%n", type, length);
				if (type == ALIVE) {
					out.write(ByteBuffer.allocate(4).putShort((short) 0).putShort(ALIVE_ACK).array());
				} else if (type == KEY && length >= 2) {
					short key = ByteBuffer.wrap(data).getShort();
					out.write(ByteBuffer.allocate(8).putShort((short) 4).putShort(STATE).putShort(key)
							.putShort(press(key)).array());
				}
			}
		} catch (IOException e) {
			// the remote went away, or the TV closed
		} finally {
			remotes.remove(remote);
		}
	}

	/** The TV's state after the key: the volume for volume keys, else the channel. */
	private synchronized short press(short key) {
		if (key == VOLUME_UP || key == VOLUME_DOWN) {
			volume = Math.max(0, Math.min(100, volume + (key == VOLUME_UP ? 1 : -1)));
			return (short) volume;
		}
		if (key == CHANNEL_UP || key == CHANNEL_DOWN) {
			channel = Math.max(1, channel + (key == CHANNEL_UP ? 1 : -1));
		}
		return (short) channel;
	}

	@Override
	public void close() throws IOException {
		open = false;
		udp.close();
		tcp.close();
		for (Socket remote : remotes) {
			remote.close();
		}
	}
}
