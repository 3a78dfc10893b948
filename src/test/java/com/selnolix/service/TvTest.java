/*
 * Base class for the tests that need a TV. It starts one TvStandIn per JVM, records the app's two
 * ack broadcasts in lists, boots the service and wraps its binder, and closes any connection after
 * each test. await() polls a condition while running the main looper, which is what lets posted
 * work and broadcasts happen during a wait. Subclasses call autoConnectOff() before boot() when
 * the service must not connect by itself.
 */
package com.selnolix.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.selnolix.protocol.ATVRemotePacket;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.TvStandIn;

/**
 * What the tests with a TV share: the stand-in of stubs/ (one for each JVM, and each test class has
 * its own JVM), the app's broadcasts as they arrive, the host's start, and waits that run the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTest {
	static final String TV_NAME = "Test TV";
	/**
	 * Static, so it outlives test instances; TCP 8001 is bound only once.
	 */
	static TvStandIn tv;

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> connectAcks = new CopyOnWriteArrayList<>();
	final List<byte[]> stateAcks = new CopyOnWriteArrayList<>();
	/**
	 * Set by boot() and null before it, which closeConnection checks.
	 */
	IMultiService binder;

	@BeforeClass
	public static void startTv() throws IOException {
		// @BeforeClass runs for every class, but the field lives for the JVM, so a second class
		// reuses the TV instead of binding 8001 twice.
		if (tv == null) {
			tv = new TvStandIn(TV_NAME, 8001);
		}
	}

	@Before
	public void recordBroadcasts() {
		IntentFilter filter = new IntentFilter("andriod.tcp.connect.ack");
		filter.addAction("andriod.tv.state.ack");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any broadcast without "state_ack" is recorded as a connect ack, and its string
				// may be null.
				if (intent.hasExtra("state_ack")) {
					stateAcks.add(intent.getByteArrayExtra("state_ack"));
				} else {
					connectAcks.add(intent.getStringExtra("connect_ack"));
				}
			}
		}, filter);
	}

	@After
	public void closeConnection() throws Exception {
		// Closing after each test keeps the next test from finding this one's connection.
		if (binder != null && binder.isDevConnect()) {
			binder.closeDevConnect();
		}
	}

	/** The phone app has turned auto-connect off: the service reads it as it starts. */
	void autoConnectOff() {
		// Sticky, so a receiver registered later at the service's start still gets it; it has to
		// be sent before boot().
		app.sendStickyBroadcast(new Intent("auto_connect_set").putExtra("auto_connect", false));
	}

	MultiService boot() {
		MultiService service = AppRun.boot();
		// For a binder in the same process, Stub.asInterface returns the local object, so calls
		// run directly on the test thread.
		binder = IMultiService.Stub.asInterface(service.onBind(null));
		return service;
	}

	void connect() throws Exception {
		binder.openDevConnect("127.0.0.1", TV_NAME, 8001);
		awaitConnectAck("(^_^) CONNECT SUCCESS@建立连接:127.0.0.1");
	}

	/** Another app on the phone, one that does not hold the services' command permission. */
	Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// The package must be installed before createPackageContext can find it.
		shadowOf(app.getPackageManager()).installPackage(other);
		return app.createPackageContext(other.packageName, 0);
	}

	/** The bytes of a key packet, as the phone app sends them. */
	static byte[] keyPacket(int key) {
		ATVRemotePacket packet = new ATVRemotePacket();
		packet.SetData((short) key);
		// sizeOf sizes the buffer; key 403 gives {0,2,0x10,0x03,0x01,0x93}.
		byte[] bytes = new byte[packet.sizeOf()];
		packet.format(bytes);
		return bytes;
	}

	boolean connected() {
		try {
			return binder.isDevConnect();
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
	}

	void awaitConnectAck(String ack) throws InterruptedException {
		await(ack, 45000, () -> connectAcks.contains(ack));
	}

	/** Runs the main looper until done, or fails after ms. */
	static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
		// The condition is checked first, so one that is already true returns without running the
		// looper. Overruns are noticed only between 100 ms steps.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("waited " + ms + " ms for " + what);
			}
			AppRun.runLooper(100);
		}
	}
}
