package com.quadelia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the other background services once the user is logged in
 * (registrationActivity.startServices). Nothing hands it work or waits for an answer from it, so
 * it is a plain started service.
 */
public class NotificationService extends Service {

	/**
	 * Not bindable: returning null gives bindService callers no binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
