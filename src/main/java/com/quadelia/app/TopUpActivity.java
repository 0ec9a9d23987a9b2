/*
 * Lists the payment methods of the chip held in databank.currentChip as logo buttons and opens
 * ConfirmPaymentActivity for the one tapped. When no chip is selected, onCreate falls back to
 * databank.resetActivities; otherwise it sets up the layout, preferences and back arrow, and
 * drawDenominations inflates one paymentbutton row per method. A tap stores the chosen method in
 * databank.currentpayment and the local path of its logo under "paymentlogotemp" in the "settings"
 * preferences. makeToast shows centred long toasts, except for messages that mention a session or
 * the system.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadelia.customclasses.OmtPayment;
import com.quadelia.singletons.databank;

public class TopUpActivity extends Activity{
		ProgressDialog pd;
	    /**
	     * Plain name/value pair whose fields default to empty strings.
	     */
	    private class OmtChip
	    {
	    	public String name="";
	    	public String value="";
	    	
	        public OmtChip(String _name, String _value)
	            {
	            	name = _name;
	            	value = _value;
	            }
	    }
	    
	    
	    SharedPreferences preferences;
	 	SharedPreferences.Editor editor;
	    
		databank utils = databank.getInstance();
		AlertDialog ListDialog;
      
	    @Override
	    protected void onDestroy() {
	    
	    	super.onDestroy();
	    }
	    
	    @Override
	    public void onBackPressed()
	    {
	    	super.onBackPressed();	 
	    	finish();
	    	// Called right after finish so the leftorightend/rightoleftend exit animation replaces
	    	// the default one.
	    	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	    }
	    
		@Override
		@SuppressLint("NewApi")
		protected void onCreate(Bundle savedInstanceState) { 
			Boolean needmenu = true;
			
		    //if NO navbar and NO-menubutton
			
			try
			{
				needmenu = ViewConfiguration.get(this).hasPermanentMenuKey();
			}
			catch (NoSuchMethodError e) {}
			
		//hide title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			 
			super.onCreate(savedInstanceState); 
			
			// Without a selected chip there is nothing to list, so the layout is never set and
			// databank.resetActivities(this) takes over.
			if(databank.getInstance().currentChip==null)
			{
				databank.getInstance().resetActivities(this);
			}
			else
			{
				setContentView(R.layout.topupmenulayout);
		        preferences = getSharedPreferences("settings", 0);
		        editor = preferences.edit();
		        
		        //binding top-up button event
		        Button selectedname = (Button)findViewById(R.id.button1);
		        selectedname.setText(databank.getInstance().currentChip.name);
		        ImageView androidback = (ImageView)findViewById(R.id.androidback);   
		       
		        androidback.setOnClickListener(new View.OnClickListener() {    
			  		  public void onClick(View v) {		  			   
			  			onBackPressed();
				  		}
		        });
		        
		        // Runs after preferences and editor are assigned, because the button handlers
		        // built here write through editor.
		        drawDenominations();
	        
			}
		
		} 
		  
		@SuppressLint("NewApi")
		private void drawDenominations() {
	        
			LayoutInflater vi = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ViewGroup insertPoint = (ViewGroup) findViewById(R.id.denominationlist);		
			// Clearing first lets the list be rebuilt without duplicating rows.
			insertPoint.removeAllViews();
			
			// ctr follows the position of cred in methods; it is used both to look up the method
			// and as the button tag.
			int ctr=0;
			
			for (OmtPayment cred: databank.getInstance().currentChip.methods)
			{
				
				int insertIndex = insertPoint.getChildCount();
				View v = vi.inflate(R.layout.paymentbutton, null);
				
				ImageButton name = (ImageButton) v.findViewById(R.id.button1);
					
					//Logo Drawable
					try{
						
						String url = databank.getInstance().currentChip.methods.get(ctr).logo;
						// The logo is read from the app files directory by the last segment of its
						// URL, so a URL ending in /pay/abc.png maps to filesDir/abc.png. A file
						// that cannot be decoded gives a null bitmap and the button shows no
						// image, and any exception here is swallowed.
						String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
										
						String path =  this.getFilesDir().getAbsolutePath()+"/"+filename;
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						name.setImageBitmap(bitmap);
						
					}catch(Exception e){}
				
				// The tag carries the index, so the click handler can find its method without
				// capturing the loop variable.
				name.setTag(ctr);
				
				TextView via = (TextView) v.findViewById(R.id.textView1);
				via.setText("via "+databank.getInstance().currentChip.methods.get(ctr).name);
				
				name.setOnClickListener(new View.OnClickListener()
	            {
		            public void onClick(View v){
						
		            	 // The tag is the Integer set above, read back through its string form.
		            	 int pos = Integer.parseInt( v.getTag().toString() );
		            	 databank.getInstance().currentpayment = databank.getInstance().currentChip.methods.get(pos);
		            	
		            	 String url = databank.getInstance().currentpayment.logo; 
		            	 String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
						 String paths =  getFilesDir().getAbsolutePath()+"/"+ filename;
						 
						 editor.putString("paymentlogotemp", paths);
						 // commit writes synchronously, so the path is persisted before
						 // ConfirmPaymentActivity is launched.
						 editor.commit();
		            	 
		            	 Intent myIntent =  new Intent(TopUpActivity.this, ConfirmPaymentActivity.class);
		                 startActivity(myIntent);
		            	 overridePendingTransition(R.anim.leftoright, 
		                        													R.anim.rightoleft);
		                }
	            });
				
				// Inserting at the current child count appends rows in the order of methods.
				insertPoint.addView(v, insertIndex, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
				ctr++;
			}
	    }
		
		public void makeToast(String msg)
	    {
	    	// Messages containing "session" or "system", in any letter case, are suppressed; for
	    	// example, "Session expired" shows nothing, while "Payment failed" shows a centred
	    	// long toast.
	    	if(!msg.toLowerCase().contains("session"))
			{
				if(!msg.toLowerCase().contains("system"))
				{
						Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
						tost.setGravity(Gravity.CENTER, 0,0);
						tost.show();
				}
			}
	    }
	}
