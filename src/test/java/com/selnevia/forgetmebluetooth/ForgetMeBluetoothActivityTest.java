/*
 * Robolectric tests of the settings activity. They check the timeout list and notification
 * checkbox it shows, and that opening it starts BluetoothService only when the adapter is enabled.
 */
package com.selnevia.forgetmebluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetMeBluetoothActivityTest {

	private ForgetMeBluetoothActivity open() {
		// setup runs create, start and resume, so the preferences are inflated and any service
		// start on opening has already happened.
		return Robolectric.buildActivity(ForgetMeBluetoothActivity.class).setup().get();
	}

	@Test
	public void showsTimeoutAndNotificationSettings() {
		ForgetMeBluetoothActivity activity = open();

		ListPreference timeout = (ListPreference) activity.findPreference("timeout");
		assertEquals(activity.getString(R.string.timeoutTitle), timeout.getTitle().toString());
		assertArrayEquals(activity.getResources().getStringArray(R.array.timeoutEntries), timeout.getEntries());
		// With no stored value, the list shows the default timeout resource.
		assertEquals(activity.getString(R.string.defaultTimeoutValue), timeout.getValue());
		CheckBoxPreference notification = (CheckBoxPreference) activity.findPreference("notification");
		assertEquals(activity.getString(R.string.showNotificationTitle), notification.getTitle().toString());
	}

	@Test
	public void startsServiceOnlyWithBluetoothOn() {
		// A fresh sandbox adapter is disabled, so opening the activity must start nothing.
		assertNull(shadowOf(open()).getNextStartedService());

		// Once the default adapter is enabled, a second opening must start the service by its
		// class name.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent started = shadowOf(open()).getNextStartedService();
		assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
	}
}
