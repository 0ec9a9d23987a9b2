/*
 * Runs as a background service that polls a local download queue, asks the server where each
 * queued resource lives, downloads the file, stores it as a JPEG and records the outcome in the
 * queue. A repeating runnable calls checkForPendingDownload, which takes one item from
 * DownloadDatabase and passes it to getResourceURL. A successful reply there leads to
 * startDownload, which writes the file, square-crops private images, marks the item and broadcasts
 * completion. The shared busy flag stops a new item from starting until the current chain clears
 * it. resourceCode and folder carry the item in flight between these asynchronous callbacks.
 */
package com.quadelia.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.models.DownloadModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDownloader extends Service {

	databank  utils = databank.getInstance(getApplication());
	/**
	 * Lookup requests use this client and binary downloads use Dclient, so cancelling requests on
	 * one client does not cancel the other's request.
	 */
	AsyncHttpClient InternetClient = new AsyncHttpClient();
	AsyncHttpClient Dclient = new AsyncHttpClient();
	SharedPreferences.Editor editor;
	SharedPreferences preferences;
	String session="";
	Handler IntervalHandler = new Handler();
	Handler TimeoutHandler = new Handler();
	/**
	 * Set when a tick starts work and cleared by each terminal callback; while it is true, ticks
	 * only reschedule themselves.
	 */
	Boolean busy = false;
	/**
	 * Holds the code of the item in flight; it is reset to "0" once a download ends.
	 */
	String resourceCode = "";
	String folder = "";
	Intent intento = new Intent();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	Runnable IntervalRunnable;
	Runnable TimeoutRunnable;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending poll and timeout posts so the handlers stop running code after the
		// service is gone.
		IntervalHandler.removeCallbacksAndMessages(null);
		TimeoutHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installs the custom handler only if one is not already set, so recreating the service
		// does not wrap it again.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof  CustomExceptionHandler)){Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "",getApplication()));}
		
		// The "settings" file supplies the usercode and sessionid read later; mode 0 is
		// MODE_PRIVATE.
		preferences = ResourceDownloader.this.getSharedPreferences("settings", 0);
		editor =  preferences.edit();
		
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.onCreate");
	}

	/**
	 * Starts the polling loop. START_STICKY asks the system to recreate the service after it is
	 * killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startID) {
		setRunnables();
		
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.started!");
		
		return START_STICKY;
	}

	private void setRunnables ()
	{
		try 
		{
			if(IntervalRunnable != null)
			{IntervalRunnable = null;}
			
			IntervalRunnable = new Runnable() 
			{   
				@Override
				public void run() 
				{
					try
					{
						// Only an idle tick pulls a new item; a busy tick just logs and reposts.
						if(busy==false){
							busy = true;
							checkForPendingDownload();	
						}
						Log.e("NEWAPI","NEWAPI.ResourceDownloader.ticked:"+busy);
						// Removing before reposting leaves at most one pending post of this
						// runnable per tick.
						IntervalHandler.removeCallbacks(IntervalRunnable);
						// Polling continues only while a usercode is stored; once it is empty the
						// loop stops until the next start command.
						if(!preferences.getString("usercode", "").equalsIgnoreCase(""))
						{IntervalHandler.postDelayed(IntervalRunnable, 4000); }
					}
					catch (Exception e)
					{
						Log.e("NEWAPI","NEWAPI.ResourceDownloader.exception:"+e.getMessage());
					}
				}
			};
			
			IntervalHandler.removeCallbacks(IntervalRunnable);
			// The first tick runs 4000 ms after the start command, then every 4000 ms.
			IntervalHandler.postDelayed(IntervalRunnable, 4000);
		} 
		catch (Exception e) 
		{}
	}
	
	private void checkForPendingDownload()
	{
		DownloadDatabase dbase = new DownloadDatabase(getApplication());
		dbase.init();
		DownloadModel item = dbase.getItem();
		// A null item means nothing is queued, so busy is cleared and the next tick checks again.
		if(item!=null){
			busy = true;
			getResourceURL(item.getResourceCode(), item.getFolder());
		} else { busy = false;}
		
	}
	
	private void getResourceURL(String resourceid, String subFolder)
	{
		// Strips the literal "coverphoto" from the code, so "coverphoto123" is sent as "123".
		resourceCode = resourceid.replace("coverphoto", "");
		folder = subFolder;
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.getResourceURL:"+resourceCode);
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("resourcecode", resourceCode);
		
		// Private items request 350x350; all other items use imgWidth for both height and width.
		if(folder.equalsIgnoreCase("private"))
		{
			rp.add("height", "350");
			rp.add("width", "350");
		}
		else 
			{
				rp.add("height", ""+databank.getInstance(getApplication()).imgWidth);
				rp.add("width", ""+databank.getInstance(getApplication()).imgWidth);
			}
		
		// A folder containing "coverphoto" adds a further 640x640 pair after the size pair added
		// above.
		if(folder.contains("coverphoto")){
			rp.add("height", "640");
			rp.add("width", "640");
		}
		rp.add("tags", "");
		
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.RP:"+rp.toString());
		
		String targetURL = "";
		// Mode "IP" posts to getresourceurl.php and any other mode to handshake.php, each appended
		// to the trimmed API URL.
		if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){  targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "getresourceurl.php";} else
		{  targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "handshake.php";}
		
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.targetURL:"+targetURL);
		
		// Cancels any lookup still in flight before posting the new one with a 10 s timeout.
		InternetClient.cancelAllRequests(true);
		InternetClient.cancelRequests(getApplication(), true);
		InternetClient.setTimeout(10000);
		InternetClient.post(targetURL, rp,  new AsyncHttpResponseHandler() 
		{
			@Override
			public void onStart() 
			{
				super.onStart();
				busy =true;
				try 
				{
					if(TimeoutRunnable != null)
					{TimeoutRunnable = null;}
					
					TimeoutRunnable = new Runnable() 
					{   
						@Override
						public void run() 
						{

						}
					};
					
					TimeoutHandler.removeCallbacks(TimeoutRunnable);
					TimeoutHandler.postDelayed(TimeoutRunnable, 60000);
				} 
				catch (Exception e) 
				{}
			}
			@Override
			public void onFinish() 
			{
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] errorResponse, Throwable error) 
			{
				// A network failure clears busy but leaves the queue entry untouched.
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.ResourceDownloader.failure:"+ response);
				busy = false;
			}

			@Override
			public void onSuccess(int StatusCode, Header[] headers,	byte[] response) 
			{
				String rsp = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.ResourceDownloader.response:"+ rsp);
				String Msg = "";
				String Success = "";
				String URL = "";
				try 
				{
					// Expects {"Result":{"Successful":…,"Message":…},"URL":…}; a missing Result
					// key throws and takes the JSONException path.
					JSONObject json = new JSONObject(rsp);
					Success = json.getJSONObject("Result").getString("Successful");
					Msg = json.getJSONObject("Result").getString("Message");
					// A missing "URL" key leaves URL empty, so the Successful value still decides
					// what happens to the item.
					URL = json.optString("URL");
					Log.e("NEWAPI", "NEWAPI.ResourceDownloader.parsed!");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					busy = false;
					return;
				}
				
				
				// Matching is by substring: "false" removes the item from the queue for good,
				// "true" starts the download, and any other value clears busy with the item still
				// queued.
				if(Success.contains("false"))
				{ 
					Log.e("NEWAPI", "NEWAPI.ResourceDownloader.failed:"+ Msg);
					busy = false;
					DownloadDatabase dbase = new DownloadDatabase(getApplication());
					dbase.init();
					dbase.remove(resourceCode);
				} 
				else 
					if(Success.contains("true"))
					{
						Log.e("NEWAPI", "NEWAPI.ResourceDownloader.success:startDownload!");
						startDownload(URL, resourceCode,folder);
					}
					else 
					{
						Log.e("NEWAPI", "NEWAPI.ResourceDownloader.UnknownError!");
						busy = false;
					}
			}
		});
	}

	private void startDownload(String fileURL, String code,final String subFolder)
	{
		busy = true;
		this.resourceCode  = code;
		folder = subFolder;
		// The Java literal is two backslash characters, so each doubled backslash is removed:
		// a/\\b becomes a/b, while a single backslash is kept.
		String FinalURL = fileURL.replace("\\\\", "");
		Log.e("NEWAPI", "NEWAPI.ResourceDownloader.DownloadURL:"+ FinalURL);
		Dclient.cancelAllRequests(true);
		Dclient.cancelRequests(getApplication(), true);
		// Binary downloads get a 90 s timeout, longer than the lookup's 10 s.
		Dclient.setTimeout(90000);
		Dclient.get(FinalURL, new BinaryHttpResponseHandler() 
		{
			@Override
			public void onFinish() 
			{
				super.onFinish();
			}
			
			@Override
			public void onStart() 
			{
				super.onStart();
				busy = true;
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers,	byte[] binaryData, Throwable error) 
			{ 
				Log.e("NEWAPI", "NEWAPI.ResourceDownloader.DownloadError:"+ statusCode+":"+error.getMessage());
				DownloadDatabase dbase = new DownloadDatabase(getApplication());
				// Marks the item as failed and resets the code to "0" before clearing busy.
				dbase.setAsFailed(resourceCode);
				resourceCode = "0";
				busy = false;
			}

		    @Override
		    public void onSuccess(int statusCode, Header[] headers,	byte[] binaryData)
		    {
		    	String path = "";
		    	try
		    	{
		    		// mkdir creates only the last directory level, so both parent paths must
		    		// already exist.
		    		File privatefolder = new File(getFilesDir().getAbsolutePath() + "/media/");
		    		if(!privatefolder.exists()){privatefolder.mkdir();}
		    		File omtfolder = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/txtxt Pictures/");
		    		if(!omtfolder.exists()){omtfolder.mkdir();}
		    		if(!folder.equalsIgnoreCase("private"))
		    		{
		    		}
		    		// Private items and a folder equal to "coverphoto" go to internal storage, for
		    		// example filesDir/123.jpg; any other folder goes to the external pictures
		    		// directory.
		    		if(folder.equalsIgnoreCase("private") || folder.equalsIgnoreCase("coverphoto"))
		    		{
		    			path = getFilesDir().getAbsolutePath() + "/" + resourceCode + ".jpg";	
		    		}
		    		else 
		    		{
		    			path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/txtxt Pictures/"+resourceCode+".jpg";
		    		}
		    		
		    		 // The raw bytes go to disk first so BitmapFactory can decode from the path;
		    		 // the re-encoded image later overwrites the same file.
		    		 FileOutputStream fos = new FileOutputStream(path);
		    		 fos.write(binaryData);
		    		 
		    		 BitmapFactory.Options bfo = new BitmapFactory.Options();
					 bfo.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		    		 Bitmap sourceBitmap = BitmapFactory.decodeFile(path, bfo);
		    		 // A null decode means the bytes were not a readable image, so the item is
		    		 // marked failed instead of downloaded.
		    		 if(sourceBitmap == null)
		    		 {
		    			 DownloadDatabase fdb = new DownloadDatabase(getApplication());
		    			 fdb.setAsFailed(resourceCode);
		    			 resourceCode = "0";
		    			 busy = false;
		    			 return;
		    		 }
		    		 Bitmap targetBitmap = sourceBitmap;
		    		 // Private images are center-cropped to a square of the shorter side, so an
		    		 // 800x600 image becomes 600x600.
		    		 if(folder.equalsIgnoreCase("private")){	int sqrDim = getSquareCropDimensionForBitmap(sourceBitmap); targetBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sqrDim, sqrDim);}
		    		 
		    		 FileOutputStream out = null;
		    		    try 
		    		    {
		    		        out = new FileOutputStream(path);
		    		        // Re-encodes at JPEG quality 100 over the same path; a failure here is
		    		        // only logged, and the item is still marked downloaded below.
		    		        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    		    } 
		    		    catch (Exception e) 
		    		    {
		    		        e.printStackTrace();
		    		    } 
		    		    finally
		    		    {
		    		        try
		    		        {
		    		            if (out != null)
		    		            {
		    		                out.close();
		    		            }
		    		        }
		    		        catch (IOException e)
		    		        {
		    		            e.printStackTrace();
		    		        }
		    		    }
		    		 

		    		 DownloadDatabase dbase = new DownloadDatabase(getApplication());
		    		 // After marking the item downloaded, state is reset and the
		    		 // "OMT.DOWNLOAD.DONE" broadcast tells listeners that a file is ready.
		    		 dbase.setAsDownloaded(resourceCode);
		    		 
		    		 Log.e("NEWAPI","NEWAPI.ResourceDownloader.DownloadSuccess:"+path);
		    		 folder = "";
		    		 resourceCode = "0";
		    		 Intent intent = new Intent();
		    		 intent.setAction("OMT.DOWNLOAD.DONE");
		    		 sendBroadcast(intent);
		    		 busy = false;
		    	}
		    	catch (Exception e)
		    	{
		    		Log.e("NEWAPI","NEWAPI.ResourceDownloader.DownloadException:"+e.getMessage());
		    		e.printStackTrace();
		    		// Any exception above clears busy without updating the queue and returns
		    		// before the media scan.
		    		busy = false;
		    		return;
		    	}
		    	
		    	 
		    	 try 
		    	 {
						String toSave = path;
						// Asks the media scanner to index the saved file; this is sent for
						// internal paths as well, and any failure is ignored.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						File file = new File(toSave);
						Uri contentUri = Uri.fromFile(file);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);		    		 
		    	 } 
		    	 catch (Exception e) 
		    	 {}
		    	 
		    	 busy = false;
		   }
		});
	}
	
	
	/**
	 * Returns the shorter side; when the sides are equal the height is used, so 480x640 gives 480
	 * and 500x500 gives 500.
	 */
	public int  getSquareCropDimensionForBitmap(Bitmap bitmap)
	{
	    //use the smallest dimension of the image to crop to
	    
	    int dimension = 0;
	    
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();

	    if(width>=height){dimension = bitmap.getHeight();} else {dimension = bitmap.getWidth();}

	    return dimension;
	}
	
}
