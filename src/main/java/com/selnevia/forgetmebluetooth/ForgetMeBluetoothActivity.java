/*
 * Shows the preference screen loaded from the prefs XML resource and starts BluetoothService when
 * the device has a Bluetooth adapter that is already on.
 */
package com.selnevia.forgetmebluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class ForgetMeBluetoothActivity extends PreferenceActivity {

	static final String TAG = "ForgetMeBluetoothActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the layout
		addPreferencesFromResource(R.xml.prefs);

		// Get Bluetooth instance
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Skipped on devices without an adapter or while Bluetooth is off.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(this, BluetoothService.class);
			// Each call reaches the service's onStartCommand, which rereads the preferences and
			// restarts the countdown if no device is connected.
			startService(intent);
			Log.i(TAG, "Started Service.");
		}
	}

}
