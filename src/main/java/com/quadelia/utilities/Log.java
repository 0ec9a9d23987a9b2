package com.quadelia.utilities;

/**
 * The app's log calls go through here to android.util.Log.
 */
public class Log {

	/**
	 * Each method returns whatever android.util.Log returns for the same call.
	 */
	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}
