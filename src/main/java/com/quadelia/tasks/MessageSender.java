/*
 * Background task typed on MessageObject. doInBackground always returns null, and the pre- and
 * post-execute hooks only call the superclass.
 */
package com.quadelia.tasks;

import android.os.AsyncTask;

import com.quadelia.models.MessageObject;

public class MessageSender extends AsyncTask<MessageObject, MessageObject, MessageObject>{


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected MessageObject doInBackground(MessageObject... arg0) {
        return null;
    }

  @Override
    protected void onPostExecute(MessageObject result) {
        super.onPostExecute(result);
    }

}
