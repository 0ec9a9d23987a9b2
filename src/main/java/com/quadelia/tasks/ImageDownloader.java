package com.quadelia.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Background Async Task to download file
 * */
public class ImageDownloader extends AsyncTask<String, String, String> {

	private String filePath = "/data/data/com.quadelia.app/avatars";

	/**
	 * Ignores its input and works from databank's searched contacts, but it overwrites url[0] as
	 * scratch space, so at least one argument must be passed.
	 */
	protected String doInBackground(String[] url) {
		Log.e("Downloader", "AvatarHarvester started!");
		List<contactModel> contacts = databank.getInstance().getSearchedContacts();
		try {
			for (contactModel temp : contacts) {
                String fileNameJPG = temp.getUserName() +".jpg";
                String fileNameGIF = temp.getUserName() +".gif";
                String fileNamePNG = temp.getUserName() +".png";

                // Any existing jpg, gif or png for the user name skips the download, even if the
                // stored photo has changed.
                if(new File(filePath, fileNameJPG).exists())
                {
                    Log.e("AvatarHarvester","AvatarHarvester Exists:"+filePath+fileNameJPG);
                    continue;
                } else if(new File(filePath, fileNameGIF).exists()) {
                    Log.e("AvatarHarvester","AvatarHarvester Exists:"+filePath+fileNameGIF);
                    continue;
                } else if(new File(filePath, fileNamePNG).exists()) {
                    Log.e("AvatarHarvester","AvatarHarvester Exists:"+filePath+fileNamePNG);
                    continue;
                }

				url[0] = temp.getPhoto();
				url[0] = url[0].replace("//", "/");
				url[0] = url[0].replace("api", "www");
				url[0] = url[0].replace("http:/", "http://");

                // The default avatar goes to localhost, which matches no extension and is not
                // downloaded.
                if(url[0].contains("default.png"))
                {
                    url[0] = "http://localhost";
                }

                Log.e("AvatarHarvester","AvatarHarvester None Exists:"+url[0]);

					// The extension can appear anywhere in the URL; the first match in jpg, png,
					// gif order decides the saved suffix.
					if(url[0].contains(".jpg") || url[0].contains(".JPG") || url[0].contains(".JPEG") || url[0].contains(".jpeg")) {
                    try {
                        // Errors are swallowed so the loop continues with the next contact.
                        DownloadFile(url[0], temp.getUserName() +".jpg");
                    } catch(Exception e) {

                    }
					} else if(url[0].contains(".png") || url[0].contains(".PNG")) {
                        try
                        {
                            DownloadFile(url[0], temp.getUserName() +".png");
                        } catch(Exception e) {

                        }

                    }  else if(url[0].contains(".gif") || url[0].contains(".GIF")) {
                        try{
                            DownloadFile(url[0], temp.getUserName() +".gif");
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
	 * Buffers the whole body in memory before writing it to avatars/fileName.
	 */
	private void DownloadFile(String imageURL, String fileName) throws IOException {
        Log.e("Downloader", "AvatarHarvester downloading:"+imageURL+" to "+fileName);
        URL url = new URL(imageURL);

			File base = new File(this.filePath);
			File file = new File(base, fileName);
			// Blocks user names that escape the avatars directory through path segments.
			if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileName);
			}

			long startTime = System.currentTimeMillis();
			Log.d("DownloadFile", "Begin Download URL: " + url+" Filename: "+fileName);

			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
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

			// Whole seconds only; shorter downloads report 0s.
			Log.d("DownloadFile", "File was downloaded in: "
					+ (System.currentTimeMillis() - startTime) / 1000
					+ "s");
		}

	}
