/*
 * Defines an activity whose creation only runs the base Activity setup, with no layout.
 */
package com.quadelia.app;

import android.app.Activity;
import android.os.Bundle;

public class ImageCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
}
