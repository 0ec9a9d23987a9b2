package com.google.android.gms.gcm;

/**
 * Stand-in for the Google Play services push client class of the same name, which no package
 * registry serves. Only the member the app uses: the scope name passed to InstanceID.getToken.
 */
public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
