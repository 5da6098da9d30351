package com.selnevia.forgetmebluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Background service that turns Bluetooth off after it has gone without an ACL connection for the
 * configured timeout. Nothing binds to it, and the system restarts it after killing it.
 */
public class BluetoothService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "BluetoothService";
	private static final int BLUETOOTH_OFF_NOTIFY = 1;
	private static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	// Preferences
	private boolean notification = false;
	/**
	 * Timeout in milliseconds, kept as the preference string; "30000" is 30 seconds.
	 */
	private String timeout = "30000";

	private BluetoothTimeoutChecker checker;
	private BluetoothConnectionsReceiver bluetoothChangesReceiver;

	// Shared preferences
	SharedPreferences prefs;
	// Bluetooth connections: the number of connected devices, one for a headset or audio device
	// that was already connected when the service was created
	private int connected = bluetoothAdapter != null
			&& (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
			|| bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) ? 1 : 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// Check if this phone even has Bluetooth
		if (bluetoothAdapter == null) {
			stopSelf();
		}

		// Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		bluetoothChangesReceiver = new BluetoothConnectionsReceiver(this);
		// The same receiver is registered for all three actions; the single unregisterReceiver call
		// in onDestroy removes every registration.
		registerReceiver(bluetoothChangesReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(bluetoothChangesReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(bluetoothChangesReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		if (bluetoothChangesReceiver != null)
			unregisterReceiver(bluetoothChangesReceiver);
		if (checker != null) {
			checker.interrupt();
			checker = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		notification = prefs.getBoolean("notification", false);

		timeout = prefs.getString("timeout", getString(R.string.defaultTimeoutValue));
		// A "0" timeout would make the checker turn Bluetooth off at once, so it falls back to the
		// default.
		if (timeout.equals("0")) {
			timeout = getString(R.string.defaultTimeoutValue);
		}

		startDisconnectedCheck();

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The logic to start the BluetoothTimeoutChecker
	 */
	protected void startDisconnectedCheck() {
		// Nothing to check while Bluetooth is turned off.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
			return;

		// In case Preferences have changed; a "0" falls back to the default as in onStartCommand
		timeout = prefs.getString("timeout", getString(R.string.defaultTimeoutValue));
		if (timeout.equals("0")) {
			timeout = getString(R.string.defaultTimeoutValue);
		}

		// Stop old checking
		if (checker != null) {
			// Interrupting the old checker keeps a single countdown running; every call restarts
			// the wait from the full timeout.
			checker.interrupt();
			checker = null;
		}

		Log.d(TAG, "Should we start the Disconnection Check? Check is connected first: " + (connected == 0));
		// Only a disconnected state is timed; while connected, no checker exists.
		if (connected == 0) {
			checker = new BluetoothTimeoutChecker();
			checker.start();
		}

	}

	/**
	 * Send out a System Notification telling the user that the timeout worked.
	 */
	protected void showNotification(CharSequence message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create Notification
		int icon = R.drawable.ic_forgetmebluetooth_notify;
		long time = System.currentTimeMillis();
		Notification notification = new Notification(icon, message, time);

		// Notification details
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.notificationTitle);
		CharSequence contentText = getString(R.string.notificationSummary);
		Intent notificationIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Send notification
		notificationManager.notify(TAG, BLUETOOTH_OFF_NOTIFY, notification);
	}

	/**
	 * Force Bluetooth to be turned off, should be called after the timeout.
	 */
	protected void turnOffBluetooth(CharSequence message) {
		// Turn off Bluetooth
		Log.i(TAG, "Turning off Bluetooth: " + message);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.disable();

			// Notify user
			if (notification) {
				Log.i(TAG, "Notifying Bluetooth State");
				showNotification(message);
			}
		}
	}

	/**
	 * The class deals with receiving whenever the Bluetooth state have changed.
	 *
	 */
	private class BluetoothConnectionsReceiver extends BroadcastReceiver {
		static final String TAG = "BluetoothConnectionsChangesReceiver";

		private BluetoothService service;

		public BluetoothConnectionsReceiver(BluetoothService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Log.d(TAG, "Bluetooth is connected to a device.");
				service.connected++;
				if (service.checker != null) {
					// A new connection cancels any pending countdown.
					service.checker.interrupt();
					service.checker = null;
				}
			}
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.d(TAG, "Bluetooth is disconnected from a device.");
				if (service.connected > 0)
					service.connected--;
				// A disconnect that leaves no device connected starts a fresh countdown.
				service.startDisconnectedCheck();
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
					&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				Log.d(TAG, "Bluetooth is turned on.");
				// Bluetooth turned back on starts a countdown too.
				service.startDisconnectedCheck();
			}

		}
	}

	/**
	 * The class responsible for checking if user is not connected to any Bluetooth devices after a set time.
	 *
	 */
	private class BluetoothTimeoutChecker extends Thread {

		public BluetoothTimeoutChecker() {
			super(TAG + "-BluetoothTimeoutChecker");
		}

		@Override
		public void run() {
			BluetoothService service = BluetoothService.this;

			// Setup the information
			int timeoutOnNonConnected = Integer.parseInt(service.timeout);
			Log.i(TAG, "Starting Non Connectivity Timeout Checker");
			Log.i(TAG, "Timeout: " + timeoutOnNonConnected);
			Log.i(TAG, "notification: " + service.notification);

			// Start the timeout count
			try {
				// An interrupt from a connection, a restart or onDestroy lands in the catch and
				// skips the turn-off.
				sleep(timeoutOnNonConnected);

				// Timeout finished
				Log.d(TAG, "BluetoothTimeoutChecker slept for: " + timeoutOnNonConnected);
				// Rechecked after waking: if a connection was recorded meanwhile, Bluetooth is
				// left on.
				if (service.connected == 0) {
					service.turnOffBluetooth(getString(R.string.notificationTicketerMsg));
				}

			} catch (InterruptedException e) {
				// Interrupted, timer cancelled
				Log.i(TAG, "Interrupting Non Connectivity Timeout Checker");
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("notification".equals(key))
			notification = sharedPreferences.getBoolean("notification", false);
		if ("timeout".equals(key))
			startDisconnectedCheck();
	}

}
