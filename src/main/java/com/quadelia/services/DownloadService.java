package com.quadelia.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quadelia.utilities.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the app update from extra "url" to installer.apk in the app's own files folder, which
 * no other app can write, where UpdateActivity installs it from, and reports progress to the
 * ResultReceiver in extra "receiver" with code 8344 and "progress": 0..99 while the bytes come
 * (99 once all have come), then 100.
 * A download that breaks off reaches 100 without 99, which UpdateActivity shows as a network error.
 */
public class DownloadService extends IntentService {

	public static final int UPDATE_PROGRESS = 8344;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("url");
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		try {
			URLConnection connection = new URL(urlToDownload).openConnection();
			connection.connect();
			long fileLength = connection.getContentLength();

			InputStream input = new BufferedInputStream(connection.getInputStream());
			OutputStream output = new FileOutputStream(new File(getFilesDir(), "installer.apk"));

			byte[] data = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
				Bundle resultData = new Bundle();
				resultData.putInt("progress", fileLength > 0 ? (int) (total * 99 / fileLength) : 0);
				receiver.send(UPDATE_PROGRESS, resultData);
			}
			if (fileLength <= 0) {
				Bundle doneData = new Bundle();
				doneData.putInt("progress", 99);
				receiver.send(UPDATE_PROGRESS, doneData);
			}
			output.flush();
			output.close();
			input.close();
		} catch (IOException e) {
			Log.e("[UPDATER]", "[UPDATER] Download failed: " + e.getMessage());
		}

		Bundle resultData = new Bundle();
		resultData.putInt("progress", 100);
		receiver.send(UPDATE_PROGRESS, resultData);
	}
}
