/*
 * Drives the two search helpers through their public calls against the TV that TvTest starts. It
 * checks that each finds the TV's entry, that closing ends its thread, and what ipAddrHelper
 * answers for a bad timeout or after close.
 */
package com.selnolix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.selnolix.net.ipAddrHelper;

import net.altevel.UdpSocket;

import org.junit.Test;

/** The two search helpers for other code, each through its public calls, with the TV stand-in. */
public class SearchHelpersTest extends TvTest {
	/**
	 * The length 26 is 8 + "Test TV[port:8001]" (18 bytes). The port comes from the tag.
	 */
	static final String TV_ENTRY = "127.0.0.1&26&16496&0&6&767&" + TV_NAME + "&8001";

	@Test
	public void udpSocketFindsTheTvWithItsPort() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		UdpSocket search = new UdpSocket(wifi);
		Thread listening = new Thread(search);
		listening.start();
		await("the TV's answer", 10000, () -> {
			// The search is sent again on each poll because UDP may drop it or the listener may
			// not be ready yet.
			search.send("phone");
			return String.valueOf(search.getUdpSearchData()).contains(TV_NAME);
		});
		// With one TV, the data is exactly one "|"-framed entry.
		assertEquals("|" + TV_ENTRY + "|", search.getUdpSearchData());
		search.close();
		listening.join(5000);
		assertFalse(listening.isAlive());
		// Every Wi-Fi lock taken through this WifiManager must be released by close().
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void ipAddrHelperSearchesUntilClosed() throws Exception {
		ipAddrHelper helper = ipAddrHelper.getIpAddrHelper();
		assertEquals("start ok!", ipAddrHelper.startIpSearch(2));
		await("the TV in the list", 15000, () -> ipAddrHelper.getIpAddr(2, 0).contains("|" + TV_ENTRY + "|"));
		// A negative timeout is refused with a message rather than a search.
		assertEquals("time_out < 0", ipAddrHelper.getIpAddr(2, -1));
		ipAddrHelper.closeAddrHelper();
		helper.join(5000);
		assertFalse(helper.isAlive());
		// After close, the helper reports that there is no search object.
		assertEquals("please define search Object!", ipAddrHelper.getIpAddr(2, 0));
	}
}
