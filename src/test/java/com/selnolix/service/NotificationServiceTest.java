/*
 * Runs NotificationService through one ServiceController while MultiService is booted and
 * connected to the TV. Each test sends the service a command intent and checks the foreground
 * notification, the keys that reach the TV, or the bound and unbound connections. The key buttons
 * arrive as "status_bar_action" broadcasts and are expected to travel through MultiService to the
 * TV.
 */
package com.selnolix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** NotificationService, started as the phone app starts it, while MultiService holds the TV stand-in. */
public class NotificationServiceTest extends TvTest {
	/**
	 * One controller keeps the same service instance across all its startCommand calls.
	 */
	private ServiceController<NotificationService> notifications;

	@Before
	public void connectAndShow() throws Exception {
		autoConnectOff();
		boot();
		connect();
		NotificationService.multiService = null; // static: what the test before bound
		// Flags 0, startId 1. Idling lets the bind to the MultiService that boot() registered
		// complete.
		notifications = Robolectric.buildService(NotificationService.class, command("show_notification")).create()
				.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent command(String command) {
		return new Intent("action_notification_control").putExtra("cmd_key", command);
	}

	@Test
	public void showShowsTheConnectedTvOnceBound() {
		Notification notification = shadowOf(notifications.get()).getLastForegroundNotification();
		assertEquals("已连接电视:" + TV_NAME, notification.tickerText.toString());
		// contentView is a RemoteViews; applying it inflates real views whose text can be read.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals(TV_NAME, ((TextView) view.findViewById(R.id.text2)).getText().toString());
		assertEquals("(已连接)", ((TextView) view.findViewById(R.id.text3)).getText().toString());
	}

	@Test
	public void keyButtonsSendTheirKeysOnceAndVibrate() throws Exception {
		// The button tests first send update_notification, with startId 2.
		notifications.withIntent(command("update_notification")).startCommand(0, 2);
		tv.frames.clear();
		// This sender lacks the permission. The expected list holds 115 once, so its btn1 must not
		// reach the TV.
		otherApp().sendBroadcast(new Intent("status_bar_action").putExtra("com", "btn1"));
		// The expected keys are 115, 114, 403 and 402 (VOLUME_UP, VOLUME_DOWN, CHANNEL_UP and
		// CHANNEL_DOWN on the TV) and 0 for text_lay.
		for (String button : new String[] {"btn1", "btn2", "btn3", "btn4", "text_lay"}) {
			app.sendBroadcast(new Intent("status_bar_action").putExtra("com", button));
		}
		await("five keys at the TV", 10000, () -> keys().size() >= 5);
		// Waiting one more second would show any key that was sent twice.
		AppRun.runLooper(1000);
		assertEquals(List.of(115, 114, 403, 402, 0), keys());
		// The shadow Vibrator reports the length of the last vibration, 50 ms.
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	private static List<Integer> keys() {
		// Key frames have bytes 2–3 = 0x10 0x03. The key is the big-endian short at offset 4:
		// {0,2,0x10,0x03,0x01,0x93} gives 0x0193 = 403.
		return tv.frames.stream().filter(frame -> frame[2] == 0x10 && frame[3] == 0x03)
				.map(frame -> (int) ByteBuffer.wrap(frame).getShort(4)).collect(Collectors.toList());
	}

	@Test
	public void aButtonAfterMultiServiceDiedSendsNothing() throws Exception {
		notifications.withIntent(command("update_notification")).startCommand(0, 2);
		// Calls the recorded connection directly to act out MultiService dying. get(0) relies on
		// it being the first connection bound.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		tv.frames.clear();
		app.sendBroadcast(new Intent("status_bar_action").putExtra("com", "btn1"));
		AppRun.runLooper(1000);
		assertTrue(keys().isEmpty());
	}

	@Test
	public void removeTakesTheNotificationDownAndUnbinds() {
		notifications.withIntent(command("remove_notification")).startCommand(0, 3);
		// The first remove stops the foreground state and unbinds once. The second remove asserts
		// nothing and fails only if it throws.
		assertTrue(shadowOf(notifications.get()).isForegroundStopped());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		notifications.withIntent(command("remove_notification")).startCommand(0, 4);
	}
}
