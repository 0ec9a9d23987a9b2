/*
 * Handles the reply to the version check that addContactActivity.checkAppVersion sends. The body
 * is split on "<and>". Part 0 is the latest version and part 1 a file name, and both are stored on
 * the activity. When the installed version from databank compares lower, the activity's download
 * prompt is shown. Parts 2 and 3 are saved as a pair in UpdateDatabase, and if either is missing
 * the stored entry is deleted.
 */
package com.quadelia.app;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.database.UpdateDatabase;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

class CheckAppVersionHandler extends AsyncHttpResponseHandler {

	final addContactActivity activity;
	
	CheckAppVersionHandler(addContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		String content = activity.utils.Stringify(errorResponse);

		Log.e("checkAppVersion", "checkAppVersion:failure.." + content);
	}

	@Override
	public void onSuccess(int arg0, Header[] arg1, byte[] resp) {
		String content = activity.utils.Stringify(resp);
		Log.e("checkAppVersion", "checkAppVersion:" + content);
		
		String[] parts;
		int order;
		
		try {
			// With fewer than two parts this step throws, so the method returns before the version
			// compare and before the database is touched.
			parts = content.split("<and>");
			activity.updateVersion = parts[0];
			activity.updateFilename = parts[1];
		} catch (Exception ex) {
			return;
		}
		
		try {
			// Versions are compared part by part as numbers, so "1.10" counts as higher than "1.9".
			order = compareVersions(databank.getInstance(activity.getApplication()).getAppVersion(activity),
					activity.updateVersion);
		} catch (Exception ex) {
			return;
		}
		
		// Only a strictly lower installed version prompts. An equal or newer one falls straight
		// through to the database step.
		if (order < 0) {
			// show update dialog
			Log.e("checkAppVersion", "checkAppVersion: Outdated App");
			activity.downloadPrompt();
		}

		UpdateDatabase ud = new UpdateDatabase(activity.getApplication());
		ud.init();
		
		try
		{
			ud.set(parts[2], parts[3]);
		}
		catch (Exception ex)
		{
			ud.delete();
		}			
	}

	/**
	 * Returns -1, 0 or 1. Missing trailing parts count as 0, so "1.2" equals "1.2.0". Example:
	 * "2.3" against "2.3.1" differs only at index 2 (0 against 1), giving -1. A part that is empty
	 * or not a number throws NumberFormatException.
	 */
	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i].trim()) : 0;
			long q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
