/*
 * Robolectric tests of the service that switches Bluetooth off after a countdown. Each test writes
 * the timeout and notification preferences, starts the service through start, and may drive ACL or
 * adapter-state broadcasts through the main looper. It then joins the service's checker thread or
 * sleeps twice the 200 ms timeout, and checks whether the adapter is still enabled and which
 * notifications were posted. bluetoothOn runs before every test, so each one begins with Bluetooth
 * on and no A2DP device connected.
 */
package com.selnevia.forgetmebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// The service keeps the adapter it saw first in this sandbox; Robolectric hands each test a new default.
	private final BluetoothAdapter adapter = ReflectionHelpers.getStaticField(BluetoothService.class, "bluetoothAdapter");

	@Before
	public void bluetoothOn() {
		// This is needed because the adapter is shared across tests and an earlier countdown may
		// have left it off.
		shadowOf(adapter).setEnabled(true);
		// With no A2DP device connected, the service starts with zero connections;
		// deviceConnectedBeforeStartKeepsBluetoothOn overrides this to CONNECTED.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
	}

	/**
	 * commit writes synchronously, so the service reads these values when it is created; timeout
	 * is a string of milliseconds, e.g. "200".
	 */
	private ServiceController<BluetoothService> start(String timeout, boolean notification) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("timeout", timeout).putBoolean("notification", notification).commit();
		return Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
	}

	/** Waits for the service's running countdown to end. */
	private static void awaitCountdown(BluetoothService service) throws InterruptedException {
		((Thread) ReflectionHelpers.getField(service, "checker")).join(5000);
	}

	private void broadcast(Intent intent) {
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before
		// returning, so consecutive broadcasts are handled in order.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void turnsBluetoothOffAfterTimeoutAndNotifies() throws Exception {
		// join waits at most 5 s, so a 200 ms timeout finishes well within it.
		awaitCountdown(start("200", true).get());

		assertFalse(adapter.isEnabled());
		// Exactly one notification must be posted, and only because the notification preference is
		// true.
		assertEquals(1, notifications().size());
		Notification posted = notifications().get(0);
		assertEquals(R.drawable.ic_forgetmebluetooth_notify, posted.icon);
		assertEquals(app.getString(R.string.notificationTicketerMsg), posted.tickerText.toString());
		assertEquals(app.getString(R.string.notificationTitle), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.notificationSummary), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(posted.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void turnsBluetoothOffWithoutNotificationWhenItIsOff() throws Exception {
		awaitCountdown(start("200", false).get());

		assertFalse(adapter.isEnabled());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void connectionsKeepBluetoothOnUntilAllAreDisconnected() throws Exception {
		BluetoothService service = start("200", false).get();
		// After two connects and one disconnect, one connection is left, so Bluetooth must stay on
		// through a 400 ms sleep, twice the timeout.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		Thread.sleep(400);
		assertTrue(adapter.isEnabled());

		// The last disconnect brings the count to zero, which must start the countdown again.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		awaitCountdown(service);
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void deviceConnectedBeforeStartKeepsBluetoothOn() throws Exception {
		// Set before start, so the service must notice the existing A2DP connection when it
		// starts, with no broadcast.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		start("200", false);
		Thread.sleep(400);

		assertTrue(adapter.isEnabled());
	}

	@Test
	public void zeroTimeoutFallsBackToDefault() throws Exception {
		// A zero timeout is not used as is; Bluetooth staying on for 400 ms shows no countdown of
		// zero length ran.
		start("0", false);
		Thread.sleep(400);

		assertTrue(adapter.isEnabled());
	}

	@Test
	public void turningBluetoothBackOnRestartsCountdown() throws Exception {
		BluetoothService service = start("200", false).get();
		awaitCountdown(service);
		shadowOf(adapter).setEnabled(true);
		// Re-enabling the adapter alone does nothing; the STATE_ON broadcast is what restarts the
		// countdown.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// awaitCountdown reads the checker field again, so it joins the new thread, not the
		// finished one.
		awaitCountdown(service);

		assertFalse(adapter.isEnabled());
	}

	@Test
	public void destroyedServiceLeavesBluetoothOn() throws Exception {
		// Destroying right after start must cancel the pending countdown.
		start("200", false).destroy();
		Thread.sleep(400);

		assertTrue(adapter.isEnabled());
	}

	@Test
	public void changedSettingsTakeEffectWhileRunning() throws Exception {
		// 60000 ms would outlast the 5 s join, so Bluetooth going off proves the preference change
		// shortened the running countdown.
		BluetoothService service = start("60000", false).get();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("notification", true).putString("timeout", "200").commit();
		awaitCountdown(service);

		assertFalse(adapter.isEnabled());
		assertEquals(1, notifications().size());
	}
}
