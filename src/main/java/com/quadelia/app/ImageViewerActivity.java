/*
 * Shows one image file with no title bar, taking the directory from the PATH extra and the file
 * name from the NAME extra. The file is decoded at its own pixel size in ARGB_8888 and set on the
 * image view; any exception along the way is logged and leaves the view empty.
 */
package com.quadelia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

public class ImageViewerActivity extends Activity {
	ImageView imageView;
	boolean isImageFitToScreen;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		 super.onCreate(savedInstanceState);
	    // Called before setContentView, which the platform requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);		 
		setContentView(R.layout.imageviewer2);
			     imageView = (ImageView) findViewById(R.id.imageView);
			    
			     try{
			    	 String filePath = getIntent().getStringExtra("PATH");
			    	 String fileNameJPG = getIntent().getStringExtra("NAME");
			    	 
			    	 

			    	 Log.e("ImageViewer", "ImageViewer.path:" + filePath);
			    	 Log.e("ImageViewer", "ImageViewer.name:" + fileNameJPG);
			    	 
			    	 // A missing file skips decoding, so the view stays empty and no error is
			    	 // logged.
			    	 File f = new File(filePath, fileNameJPG);
			    	 if (f.exists()) {
			    		BitmapFactory.Options options = new BitmapFactory.Options();
			    		// Turns off density scaling, so the bitmap keeps the file's pixel
			    		// dimensions.
			    		options.inScaled = false;
			    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// Returns null for a file that cannot be decoded; the getWidth call then
						// throws, and the catch below logs it.
						Bitmap bitmap = BitmapFactory.decodeFile( f.getAbsolutePath(), options );

			    		Log.e("ImageViewer", "ImageViewer.absolute:" + f.getAbsolutePath());
						
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
			    		
			    		
						Log.e("ImageViewer", "ImageViewer.width:" + width);
						Log.e("ImageViewer", "ImageViewer.height:" + height);
						
			    		imageView.setImageBitmap(bitmap);
			    	 }
			    	 
			     }
			     catch(Exception e)
			     {
			    	 Log.e("ImageViewer", "ImageViewer.error:" + e.getMessage());
			     }
			     
			    
	}	
}
