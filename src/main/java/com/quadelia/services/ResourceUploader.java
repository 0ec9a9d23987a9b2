/*
 * Runs as a started Android service that polls a local upload queue every four seconds, takes one
 * pending item (an image path and a target code), scales it and encodes it as a Base64 JPEG, and
 * posts it to an API script chosen from the databank mode and the target. The shared busy flag
 * links the Handler tick and the async HTTP callbacks so that only one item is in flight at a
 * time. Polling keeps going only while the preferences hold a non-empty usercode. When a response
 * passes the JSON checks, the item is marked uploaded in UploadDatabase and an OMT.UPLOAD.DONE
 * broadcast is sent.
 */
package com.quadelia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.UploadDatabase;
import com.quadelia.models.UploadModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUploader  extends Service {

    /**
     * Set in onCreate; read for usercode (whether to keep polling) and sessionid (sent with each
     * upload).
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    databank utils = databank.getInstance(getApplication());

    AsyncHttpClient InternetClient = new AsyncHttpClient();
    Handler IntervalHandler = new Handler();
    Runnable IntervalRunnable = null;
    Handler TimeoutHandler = new Handler();
    Runnable TimeoutRunnable;

    /**
     * True from the moment a tick takes an item until the HTTP request finishes or the item is
     * skipped; while it is true, ticks skip checkForPendingUpload.
     */
    Boolean busy = false;
    String resourceCode = "";
    Intent intento = new Intent();

    /**
     * Path of the item in flight; the HTTP callbacks use it to mark that row uploaded, so it must
     * not be replaced before the current request ends.
     */
    String currentdata = "";

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // The instanceof check installs the handler only once per process, so repeated service
        // creation does not stack handlers.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard","",getApplication()));
        }

        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = preferences.edit();

        Log.e("NEWAPI","NEWAPI.ResourceUploader.onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setRunnables();

        Log.e("NEWAPI","NEWAPI.ResourceUploader.started!");

        // START_STICKY asks the system to recreate the service after it is killed, so
        // onStartCommand runs again and the polling loop restarts.
        return START_STICKY;
    }


    private void setRunnables(){

        try {
            if (IntervalRunnable != null) {
                IntervalRunnable = null;
            }
            IntervalRunnable = new Runnable() {
                @Override
                public void run() {


                    try {

                        // If the previous upload is still running, this tick does nothing but
                        // reschedule itself.
                        if(!busy) {
                            checkForPendingUpload();
                        }

                        Log.e("NEWAPI","NEWAPI.ResourceUploader.ticked:busy="+busy);

                        // Removing before posting keeps at most one pending copy of this runnable
                        // in the queue.
                        IntervalHandler.removeCallbacks(IntervalRunnable);
                        // Once usercode is empty the loop is not re-posted and stays stopped until
                        // onStartCommand runs again.
                        if(!preferences.getString("usercode","").equalsIgnoreCase("")) {
                            IntervalHandler.postDelayed(IntervalRunnable, 4000);
                        }

                    } catch (Exception e) {
                        Log.e("NEWAPI","NEWAPI.ResourceUploader.exception:"+e.getMessage());
                    }


                }
            };
            IntervalHandler.removeCallbacks(IntervalRunnable);
            // The first tick runs 4000 ms after the service is started.
            IntervalHandler.postDelayed(IntervalRunnable, 4000);
        }catch(Exception e){}


    }

    private void checkForPendingUpload(){

        busy = true;

        UploadDatabase ubase = new UploadDatabase(getApplication());
        ubase.init();

        // Returns the next pending item, or null when the queue is empty; in that case busy is
        // cleared and the next tick checks again.
        UploadModel item = ubase.getItem();

        if(item!=null){
            UploadData(item.getData(),item.getTarget());
        }else{
            busy = false;
        }
    }

    private void UploadData(String data, String target){
        busy = true;

        currentdata = data;

        // Null means the image could not be decoded or read.
        String binarydata = getData(currentdata);
        if(binarydata==null){
            busy = false;

            //the content could not be read, setting it as uploaded so it is skipped

            UploadDatabase ubase = new UploadDatabase(getApplication());
            ubase.init();
            // Rows are marked by path, so an unreadable file is dropped instead of being retried
            // on every tick.
            ubase.setAsUploaded(data);

        }else{
            String targetURL = "";
            // In "IP" mode a target such as "omtgroup42" goes to sendgroupphoto.php and "42" goes
            // to sendphoto.php; any other mode always posts to handshake.php.
            if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
                targetURL = databank.getInstance(getApplication()).getApiURL().trim()+"sendphoto.php";
                if(target.contains("omtgroup")){
                    targetURL = databank.getInstance(getApplication()).getApiURL().trim()+"sendgroupphoto.php";
                }
            }else{
                targetURL = databank.getInstance(getApplication()).getApiURL().trim()+"handshake.php";
            }



            // The group marker is stripped, so "omtgroup42" is sent as contactusercode "42".
            String s = target.replace("omtgroup","");
            RequestParams rp = new RequestParams();
            rp.add("sessionid",preferences.getString("sessionid",""));
            rp.add("resourcetype","JPG");
            rp.add("permissiontype","A");
            rp.add("data",binarydata);
            rp.add("contactusercode",s);
            rp.add("tags","");

            Log.e("NEWAPI","NEWAPI.ResourceUploader.postData.target:"+s);
            Log.e("NEWAPI","NEWAPI.ResourceUploader.postData.targetURL:"+targetURL);

            // Any request still pending on this client is cancelled before the new post is made.
            InternetClient.cancelAllRequests(true);
            InternetClient.cancelRequests(getApplication(),true);
            InternetClient.setTimeout(60000);
            InternetClient.post(targetURL,rp,new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // busy is set again here and stays true until onFinish.
                    busy = true;

                    try {
                        if (TimeoutRunnable != null) {
                            TimeoutRunnable = null;
                        }

                        TimeoutRunnable = new Runnable() {
                            @Override
                            public void run() {
                            }
                        };
                        TimeoutHandler.removeCallbacks(TimeoutRunnable);
                        TimeoutHandler.postDelayed(TimeoutRunnable, 60000);
                    }catch(Exception e){}


                }

                @Override
                public void onFinish() {
                    super.onFinish();

                    // onFinish follows both success and failure, so this is the point where the
                    // next tick becomes free to take another item.
                    busy = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    String content = utils.Stringify(errorResponse);
                    Log.e("NEWAPI", "NEWAPI.ResourceUploader.failure:" + content);

                    try {

                        // getString throws JSONException when a key is missing, so these calls act
                        // as checks; the value of Successful is not examined.
                        JSONObject json = new JSONObject(content);
                        json.getJSONObject("Result").getString("Successful");
                        json.getJSONObject("Result").getString("Message");

                        json.getString("ResourceCode");

                        //removing it from the list
                        UploadDatabase ubase = new UploadDatabase(getApplication());
                        ubase.init();
                        ubase.setAsUploaded(currentdata);

                        Intent intent = new Intent();
                        intent.setAction("OMT.UPLOAD.DONE");
                        sendBroadcast(intent);


                        busy = false;

                    } catch (JSONException ee) { //broken JSON code
                        e.printStackTrace();

                        Log.e("NEWAPI", "NEWAPI.ResourceUploader.JSONerror:" + ee.getMessage());

                        busy = false;
                    }
                    busy = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] resp) {

                    String content = utils.Stringify(resp);
                    Log.e("NEWAPI","NEWAPI.ResourceUploader.response:"+content);

                    try {

                        // The same key checks as onFailure, but here both branches mark the item
                        // uploaded, so a success response with an unparseable body still removes
                        // it from the queue.
                        JSONObject json = new JSONObject(content);
                        json.getJSONObject("Result").getString("Successful");
                        json.getJSONObject("Result").getString("Message");

                        json.getString("ResourceCode");

                        //removing it from the list
                        UploadDatabase ubase = new UploadDatabase(getApplication());
                        ubase.init();
                        ubase.setAsUploaded(currentdata);

                        Intent intent = new Intent();
                        intent.setAction("OMT.UPLOAD.DONE");
                        sendBroadcast(intent);

                        busy = false;

                    } catch (JSONException e) { //broken JSON code
                        e.printStackTrace();
                        Log.e("NEWAPI", "NEWAPI.ResourceUploader.JSONerror:" + e.getMessage());

                        //removing it from the list even with error
                        UploadDatabase ubase = new UploadDatabase(getApplication());
                        ubase.init();
                        ubase.setAsUploaded(currentdata);

                        Intent intent = new Intent();
                        intent.setAction("OMT.UPLOAD.DONE");
                        sendBroadcast(intent);

                        busy = false;

                    }
                    busy = false;
                }
            });
        }
    }

    private String getData(String filemanagerstring){
        File imgFile = new  File(filemanagerstring);

        String s = "";

        if(imgFile.exists()){
            Log.e("NEWAPI","NEWAPI.ResourceUploader.getData.exists:"+filemanagerstring);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off, the decoded bitmap keeps the file's pixel size and is not
            // rescaled for screen density.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap tempbm = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
            if(tempbm==null){
                Log.e("NEWAPI","NEWAPI.ResourceUploader.getData.notDecodable:"+filemanagerstring);
                return null;
            }

            // decodeFile returned a bitmap, so both dimensions are positive and the division is
            // defined.
            float AspectRatio = (float)tempbm.getWidth() / (float)tempbm.getHeight();
            int targetW = Math.round((float)databank.getInstance(getApplication()).imgWidth * AspectRatio);

            Log.e("PHOTOCHOOSER","PHOTOCHOOSER.cameraWidth:"+targetW);

            // imgWidth is used as the output height and the width follows the aspect ratio:
            // 4000x3000 with imgWidth 600 gives a ratio of 1.333, targetW 800 and an 800x600
            // bitmap.
            Bitmap bmp = Bitmap.createScaledBitmap(tempbm, targetW, databank.getInstance(getApplication()).imgWidth, true);
            s = Base64.encodeToString(convertBitmapToByteArray(ResourceUploader.this, bmp), Base64.NO_WRAP);


        }else if(!imgFile.exists()){

            try{

                    // Throws FileNotFoundException or IOException when the URI cannot be opened;
                    // both paths return null, so the caller marks the item uploaded.
                    Bitmap bmp2 = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            Uri.parse("file://" + filemanagerstring));

                float AspectRatio = (float)bmp2.getWidth() / (float)bmp2.getHeight();
                int targetW = Math.round((float)databank.getInstance(getApplication()).imgWidth * AspectRatio);

                // Same sizing as above, but scaled without bilinear filtering.
                bmp2 = Bitmap.createScaledBitmap(bmp2,targetW,databank.getInstance(getApplication()).imgWidth, false);

                    s = Base64.encodeToString(convertBitmapToByteArray(ResourceUploader.this, bmp2), Base64.NO_WRAP);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("NEWAPI","NEWAPI.ResourceUploader.getData.camera:"+e.getMessage());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("NEWAPI","NEWAPI.ResourceUploader.getData.camera:"+e.getMessage());
                    return null;
                }


        }else {
            Log.e("NEWAPI","NEWAPI.ResourceUploader.getData.notExists:"+filemanagerstring);
            return null;
        }

        return s;
    }

    /**
     * Compresses the bitmap to JPEG at quality 80; the width*height pixel count is only the
     * stream's starting capacity, and the stream grows as needed.
     */
    public byte[] convertBitmapToByteArray(Context context, Bitmap uri ){
        ByteArrayOutputStream stream = new ByteArrayOutputStream(uri.getWidth() * uri.getHeight());
        uri.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }


}
