/*
 * Parses the version-check reply, whose fields are joined by "<and>": the server version, an
 * update file name, and two values passed to UpdateDatabase.set. The first two are stored on
 * SuggestPeopleActivity, and the installed version is compared with the server one. A log line is
 * written when the app is older, and the last two fields then go into the local update database.
 */
package com.quadelia.app;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.database.UpdateDatabase;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

class AppVersionResponseHandler extends AsyncHttpResponseHandler 
{
    final SuggestPeopleActivity activity;
    
    AppVersionResponseHandler(SuggestPeopleActivity act)
    {
        super();
        activity = act;
    }
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] resp) 
	{
		String content = activity.utils.Stringify(resp);
		
		Log.e("checkAppVersion", "checkAppVersion:" + content );
		
		String[] special;
		int order;
		
		try //parse and update variables
		{
			special =  content.split("<and>");
			activity.updateVersion = special[0];
			activity.updateFilename = special[1];
			
			// Versions are compared part by part as numbers, so "1.10" counts as higher than "1.9";
			// if parsing fails, the response is ignored.
			order = CheckAppVersionHandler.compareVersions(databank.getInstance(activity.getApplication()).getAppVersion(activity),
					activity.updateVersion);
		}
		catch (Exception e)
		{
			// With fewer than two fields, or a failed comparison, handling ends here before the
			// database is touched; updateVersion may already hold the new value by then.
			return;
		}
			
		if (order < 0)
		{
			Log.e("checkAppVersion", "checkAppVersion: Outdated App");
		}
		
		
		// Initialize the database class.
		UpdateDatabase ud = new UpdateDatabase(activity.getApplication());
		ud.init();
		
		try
		{
			// With only two fields, special[2] throws and the stored update data is deleted
			// instead; this step runs whatever the comparison returned.
			ud.set(special[2], special[3]);   
		}
		catch (Exception e)
		{
			ud.delete();
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] errorResponse, Throwable e) 
	{
		String content = activity.utils.Stringify(errorResponse);
		
		Log.e("checkAppVersion", "checkAppVersion:failure.." + content );
		
	   
		
	}
}
