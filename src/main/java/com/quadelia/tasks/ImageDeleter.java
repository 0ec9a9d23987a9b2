package com.quadelia.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Background Async Task to delete the cached avatar files
 * */
public class ImageDeleter extends AsyncTask<String, String, String> {

    private String filePath = "/data/data/com.quadelia.app/avatars";


    /**
     * Deleting files in background thread
     * */
    protected String doInBackground(String... url) {

        // Deletes only the direct files in the avatars directory, not subdirectories.
        File root = new File(filePath);

        // listFiles() returns null if the directory is missing or unreadable; then nothing
        // happens.
        File[] Files = root.listFiles();
        if (Files != null) {
            Log.e("IMAGEDELETER","IMAGEDELETER: Files.size():"+Files.length);
            for (int j = 0; j < Files.length; j++) {
                System.out.println(Files[j].getAbsolutePath());
                // Prints whether each deletion succeeded; failures are not retried.
                System.out.println(Files[j].delete());
            }
        }



        return "";
    }

}
