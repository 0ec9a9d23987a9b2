package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the Google Play services push client class of the same name, which no package
 * registry serves. Only what the app uses: a Service whose onMessageReceived(String, Bundle) the
 * host (a test) calls with the sender and the push payload. Nothing delivers pushes by itself.
 */
public abstract class GcmListenerService extends Service {

	/** Called with the sender id and the push data bundle; subclasses handle it. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
