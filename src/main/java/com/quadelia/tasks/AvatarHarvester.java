package com.quadelia.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.quadelia.models.contactModel;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class AvatarHarvester extends AsyncTask<List<contactModel>, List<contactModel> , String> {

    private String filePath = "/data/data/com.quadelia.app";

    /**
     * Processes only the first list passed to execute(); an empty list does nothing and the result
     * is always the empty string.
     */
    protected String doInBackground(List<contactModel>[] url) {
        Log.e("Downloader", "AvatarHarvester started!");
        List<contactModel> contacts = url[0];
        Log.e("Downloader","AvatarHarvester contacts length:"+contacts.size());
        try {
            for (contactModel temp : contacts) {
                String fileNameJPG = temp.getUserName() +".jpg";
                String fileNameGIF = temp.getUserName() +".gif";
                String fileNamePNG = temp.getUserName() +".png";

                String imageUrl = temp.getPhoto();
                imageUrl = imageUrl.replace("//", "/");
                // Replaces every "api" in the URL, including any inside the path or file name.
                imageUrl = imageUrl.replace("api", "www");
                imageUrl = imageUrl.replace("http:/", "http://");

                // A URL containing "default.png" is redirected to localhost; with no image
                // extension left, it then matches no branch and nothing is downloaded.
                if(imageUrl.contains("default.png"))
                {
                    imageUrl = "http://localhost";
                }

                Log.e("AvatarHarvester","AvatarHarvester None Exists:"+imageUrl);

                // The extension is matched anywhere in the URL, not just at its end, and it picks
                // the suffix of the saved file.
                if(imageUrl.contains(".jpg") || imageUrl.contains(".JPG") || imageUrl.contains(".JPEG") || imageUrl.contains(".jpeg")) {
                    try {
                    // A failed download is swallowed so the remaining contacts are still
                    // processed.
                    DownloadFile(imageUrl, temp.getUserName() +".jpg");
                    } catch(Exception e) {

                    }
                } else if(imageUrl.contains(".png") || imageUrl.contains(".PNG")) {
                    try
                    {
                        DownloadFile(imageUrl, temp.getUserName() +".png");
                    } catch(Exception e) {

                    }

                }  else if(imageUrl.contains(".gif") || imageUrl.contains(".GIF")) {
                    try{
                        DownloadFile(imageUrl, temp.getUserName() +".gif");
                    } catch(Exception e) {

                    }
                } else {
                    //none of the above
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", "AvatarHarvester Error:"+e.getMessage());
            return "";
        }
        return "";
    }

    /**
     * Reads the whole response into memory, then writes it to filePath/fileName, overwriting any
     * existing file.
     */
    public void DownloadFile(String imageURL, String fileName) throws IOException {
        Log.e("Downloader", "AvatarHarvester downloading:"+imageURL+" to "+fileName);
        URL url = new URL(imageURL);

        File base = new File(this.filePath);
        File file = new File(base, fileName);
        // Rejects names that resolve outside the base directory, such as a user name containing
        // "../".
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }

        long startTime = System.currentTimeMillis();
        Log.d("DownloadFile", "Begin Download URL: " + url+" Filename: "+fileName);

        URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // 50 is only the initial capacity; the buffer grows as bytes are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

            int current = 0;
            /*
             * Read bytes to the Buffer until there is nothing more to read(-1)
			 */
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            /* Write the buffered bytes to the file. */
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();

            // Integer division, so downloads under one second log as 0s.
            Log.d("DownloadFile", "File was downloaded in: "
                    + (System.currentTimeMillis() - startTime) / 1000
                    + "s");
        }

    }
