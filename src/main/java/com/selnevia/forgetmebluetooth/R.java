package com.selnevia.forgetmebluetooth;

/** Auto-generated resource IDs */
public final class R {
	public static final class attr {
	}
	
	public static final class drawable {
		public static final int ic_forgetmebluetooth = 0x7f020000;
		public static final int ic_forgetmebluetooth_notify = 0x7f020001;
		public static final int ic_launcher = 0x7f020002;
	}
	
	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int defaultIntervalValue = 0x7f040001;
		public static final int defaultTimeoutValue = 0x7f040004;
		public static final int notificationSummary = 0x7f040009;
		public static final int notificationTicketerMsg = 0x7f040007;
		public static final int notificationTitle = 0x7f040008;
		public static final int showNotificationSummary = 0x7f040006;
		public static final int showNotificationTitle = 0x7f040005;
		public static final int timeoutSummary = 0x7f040003;
		public static final int timeoutTitle = 0x7f040002;
	}
	
	public static final class array {
		public static final int timeoutEntries = 0x7f050000;
		public static final int timeoutValues = 0x7f050001;
	}
	
	public static final class xml {
		public static final int prefs = 0x7f030000;
	}
}
