/*
 * Requests a fresh instance ID token for the app's configured sender ID whenever the platform
 * reports a token refresh.
 */
package com.quadelia.services;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.quadelia.app.R;

public class TxtListenerService extends InstanceIDListenerService{
	@Override
	public void onTokenRefresh() {
		// Any failure while fetching the token is caught and ignored.
		try {
			InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
			instanceID.getToken(getApplicationContext().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		}
		catch (Exception ex){}
	}
}
