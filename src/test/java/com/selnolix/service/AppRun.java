/*
 * Starts the app the way a device would and then lets it run live. TvTest and HttpServerTest call
 * boot(), so every test reaches MultiService the same way. Control runs from a faked Wi-Fi
 * connection, through the boot broadcast, to a start request that boot() turns into a created
 * service with a registered binder. runLooper() drives the paused main looper in 100 ms steps next
 * to real time, so work posted to the looper keeps pace with socket threads.
 */
package com.selnolix.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: Robolectric is the host, and this class does the host's part. It shows Wi-Fi as
 * connected, delivers BOOT_COMPLETED, creates MultiService for the start that
 * RemoteServiceBootReceiver asks for, hands its binder to binds of com.selnolix.multiservice,
 * prints each broadcast that the app sends and runs the main looper for run.seconds (60 unless
 * told). It stays out of the default test run: mvn test -Dtest=AppRun (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver is registered before boot() so that no broadcast sent during the start is
		// missed.
		IntentFilter filter = new IntentFilter("andriod.tcp.connect.ack");
		filter.addAction("andriod.tv.state.ack");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Connect acks carry a string; state acks carry bytes under "state_ack". When the
				// string is null, the bytes are printed instead.
				String ack = intent.getStringExtra("connect_ack");
				System.out.println("broadcast " + intent.getAction() + ": "
						+ (ack != null ? ack : Arrays.toString(intent.getByteArrayExtra("state_ack"))));
			}
		}, filter);
		boot();
		// Long.getLong reads a system property, so -Drun.seconds=10 gives 10000 ms.
		runLooper(Long.getLong("run.seconds", 60) * 1000);
	}

	/** The host's start of the app, up to a bound MultiService, which it returns. */
	static MultiService boot() {
		Application app = RuntimeEnvironment.getApplication();
		// The network is marked connected before the boot broadcast, so anything that reads
		// connectivity during the start sees Wi-Fi up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast. getNextStartedService is null when nothing asked for a
		// start, and request.getAction() below would then throw.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app).getNextStartedService();
		MultiService service = Robolectric.buildService(MultiService.class, request).create().get();
		// Robolectric does not bind services by itself. This maps the action and package to this
		// instance's binder, so a later bindService gets the same service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(request.getAction()).setPackage(app.getPackageName()), request.getComponent(),
				service.onBind(request));
		return service;
	}

	/** Runs the main looper for about ms of real time, with its clock kept in step. */
	static void runLooper(long ms) throws InterruptedException {
		// Each step sleeps 100 ms and then advances the looper clock 100 ms, so ms = 1000 takes
		// about ten steps.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
