/*
 * Each test boots a fresh service, then drives it with Wi-Fi state broadcasts, saved preferences
 * or the auto_connect_set broadcast. It judges the outcome by the connect acks recorded in TvTest
 * and by binder state. The waits are long because connecting depends on UDP searches and timers on
 * the looper.
 */
package com.selnolix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** tcpListen and FindingTask: the service connects a TV by itself, and the commands that steer it. */
public class AutoConnectTest extends TvTest {
	static final String SUCCESS = "(^_^) CONNECT SUCCESS@建立连接:127.0.0.1";

	@Test
	public void connectsTheTvItFinds() throws Exception {
		boot();
		awaitConnectAck(SUCCESS);
		assertEquals(TV_NAME, binder.getConnSvrName());
	}

	@Test
	public void reconnectsTheSavedTvOnTheSameWifi() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The preferences are written before boot so they exist when the service starts. The SSID
		// comes from the same WifiManager, so it matches the current network.
		app.getSharedPreferences("connIP", Context.MODE_PRIVATE).edit()
				.putString("connect_ip", "127.0.0.1").putString("connect_name", "Saved TV")
				.putInt("connect_dev_tcpport", 8001)
				.putString("connect_dev_wifi_ssid", wifi.getConnectionInfo().getSSID()).commit();
		boot();
		awaitConnectAck(SUCCESS);
		// "Saved TV" differs from TV_NAME, so this shows that the saved entry was used rather than
		// a search result.
		assertEquals("Saved TV", binder.getConnSvrName());
	}

	@Test
	public void autoConnectSetFalseLeavesTheTvAloneAndOtherAppsCannotTurnItOn() throws Exception {
		autoConnectOff();
		boot();
		// This sender lacks the command permission, so the test expects its attempt to turn
		// auto-connect back on to have no effect.
		otherApp().sendBroadcast(new Intent("auto_connect_set").putExtra("auto_connect", true));
		app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
		AppRun.runLooper(15000);
		assertFalse(binder.isDevConnect());
		assertTrue(connectAcks.isEmpty());
	}

	@Test
	public void wifiConnectedSearchesAgainAndDisconnectedStops() throws Exception {
		boot();
		awaitConnectAck(SUCCESS);
		binder.closeDevConnect();
		app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
		// CONNECTED and then at once DISCONNECTED: the expectation is that the disconnect cancels
		// the search the connect began.
		app.sendBroadcast(wifiState(NetworkInfo.State.DISCONNECTED));
		AppRun.runLooper(15000);
		assertFalse(connected());
		app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
		await("a connection", 15000, this::connected);
	}

	/**
	 * The detailed state is null; the test varies only the State.
	 */
	private static Intent wifiState(NetworkInfo.State state) {
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}
}
