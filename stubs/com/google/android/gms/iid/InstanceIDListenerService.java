package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Google Play services instance id class of the same name, which no package
 * registry serves. Only what the app uses: a Service whose onTokenRefresh() the host (a test)
 * calls when the push token is to be renewed.
 */
public class InstanceIDListenerService extends Service {

	/** Called when the token must be fetched again; subclasses ask InstanceID for a new one. */
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
