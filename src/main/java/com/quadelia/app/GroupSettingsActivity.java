/*
 * Shows a group's settings in one of two modes taken from the intent's MODE extra. CREATE builds a
 * new group from the name, the notification choice and the member codes gathered in the shared
 * databank. EDIT shows the current group and saves changes when the screen is destroyed. Admins
 * can pick an avatar or cover photo, which onActivityResult scales, rotates, square-crops and
 * Base64-encodes into static pending fields. updateGroupProfile uploads pending images one call at
 * a time, stores each returned resource code in preferences, then posts the profile. Delete, leave
 * and notification changes are separate POSTs whose replies are parsed in a nested or flat JSON
 * shape.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.database.GroupsDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.singletons.Constants;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingsActivity extends Activity{
	TextView groupname;
	Button groupbutton;
	ImageView coveredit,avataredit;
	TextView notificationlabel,notification,viewmembers,leaveGroup;
	/**
	 * Static, so each new instance's onCreate rebinds them to its own views; the picker listeners
	 * and onActivityResult reach the images through these fields.
	 */
	static ImageView photo,coverphoto;
	/**
	 * mode records whether the last picker was the gallery or the camera, and onActivityResult
	 * branches on it because the request code is never checked. my_photo and my_coverphoto hold
	 * Base64 JPEG data waiting to be uploaded, and an empty string means nothing is pending.
	 */
	static String mode="",my_photo="",my_coverphoto="";	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * MediaStore row created just before the camera starts; the camera writes the photo there and
	 * onActivityResult reads it back, so it must keep its value until the result arrives.
	 */
	static Uri imageUri;	
	ImageView addmembers;
	LinearLayout menubar;
	ProgressDialog pd;
	static Context ctx;
	Dialog avatarupdatedialog;
	AlertDialog ListDialog;
	databank utils=databank.getInstance();
	/**
	 * Milliseconds passed to AsyncHttpClient.setTimeout, so each request here allows 60 seconds.
	 */
	int TIMEOUT=60000;	
	/**
	 * Id of the group being edited, read in onCreate; createGroup overwrites it with the code the
	 * server returns. updateGroupProfile sends it and builds the preference keys for uploaded
	 * resource codes from it.
	 */
	String groupcode="";
	AsyncHttpClient clientAvatar =new AsyncHttpClient();
	AsyncHttpClient clientCoverPhoto =new AsyncHttpClient();
	/**
	 * Set to AVATAR or COVERPHOTO by the tap that opens the picker dialog; onActivityResult reads
	 * it to choose the target width, the pending field and the view to update.
	 */
	String IMAGEUPDATEMODE="";
	/**
	 * Group name joined to the notification label as first shown, e.g. "Team" and "On" give
	 * "TeamOn"; onDestroy rebuilds the same string and compares it against this to detect edits.
	 */
	String cache="";
	String MODE="";
	List<String> notifications=new ArrayList<String>();
	/**
	 * Both are filled in onWindowFocusChanged and used only there to place the delete row.
	 */
	int deleteGroupPosition=0;
	int screenHeight=0;

	/**
	 * Saving happens here, so leaving by back, by the arrow or by finish all trigger it. The
	 * comparison ignores case, so renaming "team" to "Team" counts as no change. Admins send the
	 * whole profile, which also carries the notification flag, while others can only change
	 * notifications. With the text unchanged, a pending image alone still starts
	 * updateGroupProfile.
	 */
	protected void onDestroy() {
			// groupname is null when EDIT found no group and onCreate went straight back home
			if (MODE.equalsIgnoreCase("EDIT") && groupname!=null){
				String curr=groupname.getText().toString()+notification.getText().toString();
				if (curr.equalsIgnoreCase(cache)==false){
						if (utils.currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)){
							// BEGIN Update profile
							updateGroupProfile();
						} else {
							updateGroupNotification();
						}			
				} else {
						//verify if profile pic changed
						if (my_photo.equalsIgnoreCase("")==false || my_coverphoto.equalsIgnoreCase("")==false){
							updateGroupProfile();
						}
				}
			}
		super.onDestroy();
	}
	
	/**
	 * Also reached from the back arrow and from createGroup's success handler, so every exit plays
	 * the reverse slide animation.
	 */
	public void onBackPressed(){
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}
	
	/**
	 * Runs on each focus change, gained or lost, after layout, so getLocationOnScreen gives real
	 * coordinates. When the delete row's top is above the screen bottom, it gets a top margin of
	 * the gap plus 100 px, which pushes it below the first screenful. Example: a 1920 px screen
	 * with the row at y=1500 gives top 420 and margin 520.
	 */
	public void onWindowFocusChanged(boolean hasFocus) 
	  {
	    RelativeLayout deleteLayout=(RelativeLayout)findViewById(R.id.deleteLayout);
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		int[] coor = new int[2];	
		deleteLayout.getLocationOnScreen(coor);
		deleteLayout.measure(0, 0);
		deleteGroupPosition=coor[1];	
    	if (screenHeight>deleteGroupPosition){
    		int top=screenHeight-deleteGroupPosition;
    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		llp.setMargins(0,top+100,0,0);
    		deleteLayout.setLayoutParams(llp);
    	}
	  }
	

	/**
	 * Both modes share one layout. The CREATE and EDIT branches only change visibility, labels and
	 * editability, and each listener checks MODE again when tapped.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		try{
			// Wrapped because currentGroup can be null, as in CREATE, in which case groupcode
			// stays empty.
			groupcode=databank.getInstance().currentGroup.getGroupId();
		} catch (Exception e){}	
		ctx=this;
		try{ MODE=getIntent().getStringExtra("MODE"); } catch (Exception e){ }
		// EDIT needs a current group for every label and permission check below, so without one no
		// views are built at all.
		if (MODE.equalsIgnoreCase("EDIT") && utils.currentGroup==null){
			// no group loaded : return to main screen
			databank.getInstance().resetActivities(this);
		} else {		
		Boolean hasPermanentMenuKey = true;
		try{
			ViewConfiguration vc=ViewConfiguration.get(this);
			hasPermanentMenuKey=vc.hasPermanentMenuKey();
		}catch (NoSuchMethodError no) {}
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The "settings" preferences supply the session id and the per-group avatar and cover
		// resource codes; editor writes those codes after uploads succeed.
		preferences = getSharedPreferences("settings",0);
		editor = preferences.edit();
		setContentView(R.layout.groupsettingslayout3);
		// BEGIN Button Init
		coveredit=(ImageView)findViewById(R.id.imageView1);
		avataredit=(ImageView)findViewById(R.id.cameraicon);
		coverphoto=(ImageView)findViewById(R.id.coverphoto);
		photo=(ImageView)findViewById(R.id.displayPhoto2);	
		
		// BEGIN FILL AVATAR
		String filePath = getFilesDir().getAbsolutePath();	
		// If no group is loaded, reading the avatar code throws and this fallback name is used
		// instead; when no such file exists the default image is shown.
		String fileNameJPG = "omt";
		try {
			fileNameJPG=databank.getInstance().currentGroup.avatar+".jpg";
		} catch (Exception e1) {}
		Log.e("GROUPIMAGES", "GROUPIMAGES.avatar:"+ new File(filePath, fileNameJPG).exists()+fileNameJPG);
		// A pending avatar or cover photo left by an earlier screen belongs to another group. An
		// empty my_photo or my_coverphoto means no upload is pending.
		my_photo="";
		my_coverphoto="";
		// Images are looked up in internal storage as the resource code stored on the group
		// followed by ".jpg".
		if (new File(filePath, fileNameJPG).exists()){
				File f= new File(filePath, fileNameJPG);
				if (f.exists()){  			
					/** AVATAR **/
					Drawable d = Drawable.createFromPath(f.getAbsolutePath());			
					// The avatar is turned into a bitmap so RoundedAvatarDrawable can draw it
					// round; the cover photo below is shown as loaded.
					Bitmap bitmap = databank.getInstance().drawableToBitmap(d);					
					RoundedAvatarDrawable rounded=new RoundedAvatarDrawable(bitmap);					
	    			photo.setImageDrawable(rounded);
				}
		} else {
			photo.setImageResource(R.drawable.avatarbig);
		}
		// END VIEW AVATAR
		
		// BEGIN FILL COVERPHOTO
		String filePath2 = getFilesDir().getAbsolutePath();	
		String fileNameJPG2 = "omt";
		try {
			fileNameJPG2=databank.getInstance().currentGroup.coverphoto+".jpg";
		} catch (Exception e) {}
		Log.e("GROUPIMAGES", "GROUPIMAGES.coverphoto:"+ new File(filePath2, fileNameJPG2).exists()+fileNameJPG2);
		if (new File(filePath2, fileNameJPG2).exists()){
				File f= new File(filePath2, fileNameJPG2);
				if (f.exists()){  				
					/** COVER PHOTO **/
					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					coverphoto.setImageDrawable(d);
				}
		} else {
			coverphoto.setImageResource(R.drawable.coverphoto);
		}
		// END VIEW COVERPHOTO
		ImageView androidback=(ImageView)findViewById(R.id.androidback);
		androidback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {onBackPressed();}});
		
		// BEGIN add contacts to group
		utils.usercodes="";
		// END add contacts to group
		
		// ON - full notif
		// OFF - mute notif
		notifications.add("On"+"<item>"+"O"+"<item>"+"You will be notified for new messages or activities from this group.");
		notifications.add("Off"+"<item>"+"M"+"<item>"+"Notifications from this group will be disabled.");
		
		groupname=(EditText)findViewById(R.id.editText1);
		notificationlabel=(TextView)findViewById(R.id.textView2);
		notification=(TextView)findViewById(R.id.textView3);
		viewmembers=(TextView)findViewById(R.id.textView4);
		addmembers=(ImageView)findViewById(R.id.imageView2);
		menubar=(LinearLayout)findViewById(R.id.menubar);
		leaveGroup=(TextView)findViewById(R.id.leaveGroup);
		groupbutton=(Button)findViewById(R.id.button1);
		
		// menubar and the Create Group button are shown, and the bottom row, which otherwise reads
		// Leave or Delete, is hidden.
		if (MODE.equalsIgnoreCase("CREATE")){
			
			// CREATE always starts with the default images, even if a stale avatar file was loaded
			// above; nothing is pending since the fields were cleared there.
			photo.setImageResource(R.drawable.avatarbig);
			coverphoto.setImageResource(R.drawable.coverphoto);
			
			groupbutton.setText("Create Group");
			menubar.setVisibility(View.VISIBLE);
			groupbutton.setVisibility(View.VISIBLE);
			leaveGroup.setVisibility(View.GONE);
		}
		
		// BEGIN Fill out
		if (MODE.equalsIgnoreCase("EDIT")){
			
			menubar.setVisibility(View.GONE);	
			groupbutton.setText("Leave Group");
			leaveGroup.setText("Leave Group");
			groupname.setEnabled(false);
			
			// Admins get Delete in place of Leave and may rename the group; non-admins lose the
			// image edit icons, and the image tap handlers refuse them as well.
			if (utils.currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)){
				groupbutton.setText("Delete Group"); 
				leaveGroup.setText("Delete Group");
				groupname.setEnabled(true);
			} else {
				avataredit.setVisibility(View.GONE); coveredit.setVisibility(View.GONE);
			}			
			groupname.setText(utils.currentGroup.getGroupName());
			// A server flag of Y shows as On; any other value, N included, shows as Off.
			if (utils.currentGroup.getNotification().equalsIgnoreCase("Y")){
				notification.setText("On");
			} else {notification.setText("Off");}
			
			// Only admins keep the add-members icon; if the permission can't be read the exception
			// is swallowed and the icon stays visible.
			try{ if (utils.currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)==false){ addmembers.setVisibility(View.GONE);}} catch (Exception e){}
			
			// Privacy, wall status and member visibility are edited on the group's profile screen
			TextView groupprofile=(TextView)findViewById(R.id.groupprofile);
			groupprofile.setVisibility(View.VISIBLE);
			groupprofile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(GroupSettingsActivity.this, GroupProfileActivity.class));
					overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
				}});
		}
		// END Fill out
		
		leaveGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MODE.equalsIgnoreCase("CREATE")){
					createGroup();
				} else {
					if (utils.currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)){
						// DELETE GROUP
						new AlertDialog.Builder(GroupSettingsActivity.this)
								         .setIcon(android.R.drawable.ic_dialog_alert)
								         .setTitle("Delete Group")
								         .setMessage("Do you really want to delete this group?")
								         .setPositiveButton("Yes", new DialogInterface.OnClickListener()
								         {
								             @Override
								             public void onClick(DialogInterface dialog, int which)
								             {deleteGroup(utils.currentGroup.getGroupId());}
								         })
								         .setNegativeButton("No", null)
								         .show();							
					} else {
						// LEAVE GROUP
						new AlertDialog.Builder(GroupSettingsActivity.this)
								         .setIcon(android.R.drawable.ic_dialog_alert)
								         .setTitle("Leave Group")
								         .setMessage("Do you really want to leave this group?")
								         .setPositiveButton("Yes", new DialogInterface.OnClickListener()
								         {
								             @Override
								             public void onClick(DialogInterface dialog, int which)
								             {leaveGroup(utils.currentGroup.getGroupId());}
								         })
								         .setNegativeButton("No", null)
								         .show();
					}
					
				}
			}});
		
		groupbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MODE.equalsIgnoreCase("CREATE")){
						createGroup();	
				} else {
					if (utils.currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)){
						deleteGroup(utils.currentGroup.getGroupId());
					} else {
						leaveGroup(utils.currentGroup.getGroupId());	
					}					
				}
			}});
		
		
		// The label and the value open the same chooser. Picking an item only changes the label
		// text, and the server hears of it later, from onDestroy.
		notificationlabel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(GroupSettingsActivity.this);
				View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
				TextView title=(TextView)convertView.findViewById(R.id.title);
				title.setText("Notifications");
				ab.setView(convertView);
				ListDialog=ab.create();
				ListView lv=(ListView)convertView.findViewById(R.id.listView1);
				NotificationAdapter adapter=new NotificationAdapter(GroupSettingsActivity.this, R.layout.template_listitem1, notifications);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {						
						ListDialog.dismiss();
						String item=notifications.get(position);
						String[] it=item.split("<item>");
						notification.setText(it[0].replace("  ", " ").replace("\u0096", "").replace("\r", "").replace("\n", ""));
						}
					});
				ListDialog.show();
			}});
		
		notification.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(GroupSettingsActivity.this);
				View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
				TextView title=(TextView)convertView.findViewById(R.id.title);
				title.setText("Notifications");
				ab.setView(convertView);
				ListDialog=ab.create();
				ListView lv=(ListView)convertView.findViewById(R.id.listView1);
				NotificationAdapter adapter=new NotificationAdapter(GroupSettingsActivity.this, R.layout.template_listitem1, notifications);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {						
						ListDialog.dismiss();
						String item=notifications.get(position);
						String[] it=item.split("<item>");
						notification.setText(it[0].replace("  ", " ").replace("\u0096", "").replace("\r", "").replace("\n", ""));
						}
					});
				ListDialog.show();
			}});
		
		//View members
		viewmembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MODE.equalsIgnoreCase("CREATE")){					
					if (utils.usercodes.equalsIgnoreCase("")){
						makeToast("No members yet.");
					} else {
						Intent myIntent = new Intent(GroupSettingsActivity.this, ViewMembersActivity.class);
						myIntent.putExtra("MODE","CACHE");
						startActivity(myIntent);
						overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
					}
				} else {
					Intent myIntent = new Intent(GroupSettingsActivity.this, ViewMembersActivity.class);
					myIntent.putExtra("MODE",MODE);
					startActivity(myIntent);
					overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
				}
			}});
		
		//Add members icon
		addmembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(GroupSettingsActivity.this, AddToGroupActivity.class);
				myIntent.putExtra("MODE",MODE);
				startActivity(myIntent);
				overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
			}});
		
		//In edit mode, cache state of controls
		cache=groupname.getText().toString()+notification.getText().toString();
		
		//Avatar
		photo.setOnClickListener(new View.OnClickListener() {
			// Only admins continue, and a missing group makes the permission read throw, which
			// also returns quietly. IMAGEUPDATEMODE is set before the dialog opens so that the
			// later result goes to the avatar.
			public void onClick(View view) {
				try {
					if (utils.getInstance().currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)==false){
						return;
					}
				} catch (Exception e) {return;}
				
				IMAGEUPDATEMODE="AVATAR";
				
				avatarupdatedialog=new Dialog(GroupSettingsActivity.this);
				avatarupdatedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				avatarupdatedialog.setContentView(R.layout.imagebuttons);
				ImageButton getPhoto = (ImageButton)avatarupdatedialog.findViewById(R.id.selectgallery);
				ImageButton getCamera = (ImageButton)avatarupdatedialog.findViewById(R.id.selectcamera);
				getPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mode has to be set before the picker starts, because onActivityResult
						// branches on it and not on the request code.
						mode = "gallery";
						photo.requestFocus();
						Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        startActivityForResult(pickPhoto , 0);	
				        avatarupdatedialog.dismiss();
					}});				
				// Below API level 11 the camera button is hidden, leaving only the gallery.
				if (isHoneycomb2()) {
					getCamera.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							photo.requestFocus();
							mode = "camera";
					        ContentValues values = new ContentValues();
					        values.put(MediaStore.Images.Media.TITLE, "New Picture");
					        values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
					        // An empty MediaStore row is inserted and passed as EXTRA_OUTPUT, so
					        // the camera saves a full-size image there instead of returning a
					        // small thumbnail in the intent.
					        imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					        startActivityForResult(intent, 1234);
					        avatarupdatedialog.dismiss();
						}});
				} else {
					getCamera.setVisibility(View.GONE);
				}
				avatarupdatedialog.show();
			}});
		
		//Cover photo
		coverphoto.setOnClickListener(new View.OnClickListener() {
			// Same flow as the avatar, with only IMAGEUPDATEMODE different; both choices reuse the
			// shared mode and imageUri fields.
			public void onClick(View view) {
				
				try {
					if (utils.getInstance().currentGroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)==false){
						return;
					}
				} catch (Exception e) {return;}

				IMAGEUPDATEMODE="COVERPHOTO";
				
				avatarupdatedialog=new Dialog(GroupSettingsActivity.this);
				avatarupdatedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				avatarupdatedialog.setContentView(R.layout.imagebuttons);
				ImageButton getPhoto = (ImageButton)avatarupdatedialog.findViewById(R.id.selectgallery);
				ImageButton getCamera = (ImageButton)avatarupdatedialog.findViewById(R.id.selectcamera);
				getPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mode = "gallery";
						photo.requestFocus();
						Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        startActivityForResult(pickPhoto , 0);	
				        avatarupdatedialog.dismiss();
					}});				
				if (isHoneycomb2()) {
					getCamera.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							photo.requestFocus();
							mode = "camera";
					        ContentValues values = new ContentValues();
					        values.put(MediaStore.Images.Media.TITLE, "New Picture");
					        values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
					        imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					        startActivityForResult(intent, 1234);
					        avatarupdatedialog.dismiss();
						}});
				} else {
					getCamera.setVisibility(View.GONE);
				}
				avatarupdatedialog.show();
				
			}});
		
		}	
	}
	private void fillForm() {
	}
	/**
	 * Each call does one step of a chain. With an avatar pending it uploads that and returns, and
	 * updateAvatar's success clears my_photo and calls back here. The next call uploads any
	 * pending cover the same way. Only when both are empty does it post the profile, so a failed
	 * upload stops the chain and no profile is sent.
	 */
	private void updateGroupProfile(){
		
		if (my_photo.equalsIgnoreCase("")==false){
		
			// BEGIN Update Avatar first
			updateAvatar();
			// END Update Avatar first
			
			
			
		} else if (my_coverphoto.equalsIgnoreCase("")==false){
			
			// BEGIN Update Cover Photo
			updateCoverPhoto();
			// END Update Cover Photo	
			
		} else {
		
		makeToast("Updating group profile.");
		
		LoginManager sessionManager=	new LoginManager(this);
		String targetURL;
		// Mode IP picks a script for each action; otherwise every action posts the same parameters
		// to one shared endpoint.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"updategroupprofile.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php"; }
		
		SessionManager sm=	new SessionManager(this);

		RequestParams rp=new RequestParams();
		
		if (notification.getText().toString().equalsIgnoreCase("On")){
			rp.add("notification", "Y");
		} else { rp.add("notification", "N"); }
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", groupcode);
		rp.add("groupname", groupname.getText().toString());
		// Privacy, wall status and member visibility are sent as fixed values from this screen.
		rp.add("privacylevel", "P");
		rp.add("wallstatus", "O");
		rp.add("memberlistvisibility", "O");
		rp.add("pinnedpostcode", "");
		rp.add("createdon", "");
		// Resource codes saved after uploads are read back under keys of "avatar" or "coverphoto"
		// plus groupcode; if none was ever saved they are sent empty.
		rp.add("avatar", preferences.getString("avatar"+groupcode, ""));
		rp.add("coverphoto", preferences.getString("coverphoto"+groupcode, ""));
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		// The session id is hidden in the logged parameters by replacing its exact value with
		// asterisks.
		Log.e("NEWAPI", "NEWAPI.updateGroupProfile.params:"+rp.toString().replace("sessionid="+preferences.getString("sessionid", ""), "sessionid=***"));
		client.setTimeout(TIMEOUT);
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
	    	@Override
	        public void onStart() {super.onStart(); Toast.makeText(GroupSettingsActivity.this, "Updating group profile.", Toast.LENGTH_SHORT).show();}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String response=utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updateGroupProfile.failure:"+response);
				Toast.makeText(GroupSettingsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
	        }
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {
				String response=utils.Stringify(resp).replace("\n", " ");
				Log.e("NEWAPI", "NEWAPI.updateGroupProfile.success:"+response);
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				// These defaults leave status at "failed" when neither JSON shape parses; if a
				// read throws partway through, fields read before it keep their values.
				String status="failed",message="",groupname="",notification="";
			    try {
			    	// The first shape nests Successful, Message and ErrorCode under Result; if any
			    	// read throws, the flat shape is tried next.
			    	JSONObject json = new JSONObject(response);
			    	status=json.getJSONObject("Result").getString("Successful");
			    	message=json.getJSONObject("Result").getString("Message");
			    	String messagecode=json.getJSONObject("Result").getString("ErrorCode");		    
			    	groupname=json.getString("GroupName");
			    	notification=json.getString("Notification");
			    } catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status=json.getString("Successful");
						message=json.getString("Message");
						String messagecode=json.getString("ErrorCode");
						groupname=json.getString("GroupName");
				    	notification=json.getString("Notification");
					} catch (JSONException e1) {}
			    }
			    // On success the current group takes the name and flag echoed by the server, and
			    // the OMT.GROUP.PROFILE broadcast lets other screens refresh.
			    if (status.equalsIgnoreCase("true")){
			    	// Update group profile
			    	Toast.makeText(GroupSettingsActivity.this, "Group profile updated.", Toast.LENGTH_SHORT).show();
			    	databank.getInstance().currentGroup.setGroupName(groupname);
			    	databank.getInstance().currentGroup.setNotification(notification);
			    	// notify other screens
			    	Intent intent=new Intent();
			    	intent.setAction("OMT.GROUP.PROFILE");
			    	sendBroadcast(intent);
			    }
			    if (status.equalsIgnoreCase("false")){
			    	Toast.makeText(GroupSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			    }	
			    // A failed or false flag with the session message, matched ignoring case,
			    // triggers revalidation.
			    if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(GroupSettingsActivity.this);
				}
	      }});
	    
		}
    }
	
	/**
	 * Messages mentioning "session" or "system" in any case are dropped, so "Session validation
	 * failed" never shows through here; handlers that call Toast directly are not filtered.
	 */
	public void makeToast(String msg){
		if (msg.toLowerCase().contains("session")==false && msg.toLowerCase().contains("system")==false){
		Toast tost=Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		tost.show();
		}
	}
	
	/**
	 * getView reuses the row it is given or inflates the layout id passed to the constructor. Each
	 * string needs at least three <item> fields, or reading index 2 throws.
	 */
	private class NotificationAdapter extends ArrayAdapter {
		private Context mContext;
		private int id;
		private List<String> items ;
		public NotificationAdapter(Context context, int textViewResourceId,List<String> list ) {super(context, textViewResourceId, list);mContext = context;id = textViewResourceId;items = list ;}	
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View mView = v ;
			if(mView == null){LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);mView = vi.inflate(id, null);}
			TextView text = (TextView) mView.findViewById(R.id.textView);
			text.setText(items.get(position).split("<item>")[0]);
			TextView desc = (TextView) mView.findViewById(R.id.textView1);
			desc.setText(items.get(position).split("<item>")[2]);
			return mView;
		}	
	}
	
	/**
	 * Posts the name, the notification flag and the member codes. On success, the returned group
	 * code goes into groupcode and into the local groups database with the user as admin, and then
	 * the screen closes. The progress dialog opens before the post and is dismissed in both the
	 * failure and success callbacks.
	 */
	private void createGroup(){
		LoginManager sessionManager=	new LoginManager(this);
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"creategroupwithmembers.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php"; }
		
		SessionManager sm=	new SessionManager(this);

		RequestParams rp=new RequestParams();
		if (notification.getText().toString().equalsIgnoreCase("On")){
			rp.add("notification", "Y");
		} else { rp.add("notification", "N"); }
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupname", groupname.getText().toString());
		rp.add("usercode", utils.usercodes);
		rp.add("privacylevel", "P");
		rp.add("wallstatus", "O");
		rp.add("memberlistvisibility", "O");
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		pd=ProgressDialog.show(this, "Create Group", "Processing. Please wait..", true, true, null);
		Log.e("NEWAPI", "NEWAPI.creategroup.params:"+rp.toString().replace("sessionid="+preferences.getString("sessionid", ""), "sessionid=***"));
		client.setTimeout(TIMEOUT);
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String response=utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.creategroup.failure:"+response);
				Toast.makeText(GroupSettingsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
	        }
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {
				String response=utils.Stringify(resp).replace("\n", "");
				Log.e("NEWAPI", "NEWAPI.creategroup.success:"+response);
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String status="failed",message="";
			    try {
			    	JSONObject json = new JSONObject(response);
			    	status=json.getJSONObject("Result").getString("Successful");
			    	message=json.getJSONObject("Result").getString("Message");
			    	String messagecode=json.getJSONObject("Result").getString("ErrorCode");
			    	groupcode=json.getString("GroupCode");
			    } catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status=json.getString("Successful");
						message=json.getString("Message");
						String messagecode=json.getString("ErrorCode");
						groupcode=json.getString("GroupCode");
					} catch (JSONException e1) {}
			    }
			    if (status.equalsIgnoreCase("true")){
			    	// The new group joins the local group list, with the user as its admin
			    	GroupsDatabase gdb=new GroupsDatabase(GroupSettingsActivity.this);
			    	gdb.init();
			    	// The created time is in seconds: System.currentTimeMillis() of 1000000000000
			    	// becomes "1000000000".
			    	gdb.add(groupcode, groupname.getText().toString(), "", ""+System.currentTimeMillis()/1000, "false", Constants.PERMISSION_ADMIN, "P", "O", notification.getText().toString().equalsIgnoreCase("On") ? "Y" : "N", "O", "", "");
			    	// Return to previous screen
			    	Toast.makeText(GroupSettingsActivity.this, "Group created successfully.", Toast.LENGTH_SHORT).show();
			    	onBackPressed();
			    }
			    if (status.equalsIgnoreCase("false")){
			    	Toast.makeText(GroupSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			    }	
			    if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(GroupSettingsActivity.this);
				}
	      }});
    }
	/**
	 * The parameter shadows the groupcode field. Any status other than "false", including the
	 * unparsed default "failed", closes the screen and returns to contacts. The local row is
	 * removed only when a reply parses as far as GroupCode.
	 */
	private void deleteGroup(final String groupcode){
		
		LoginManager sessionManager=	new LoginManager(this);
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"deletegroup.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php"; }
		
		SessionManager sm=	new SessionManager(this);

		RequestParams rp=new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", groupcode);
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		Log.e("NEWAPI", "NEWAPI.deleteGroup.params:"+rp.toString().replace("sessionid="+preferences.getString("sessionid", ""), "sessionid=***"));
		client.setTimeout(TIMEOUT);
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
	    	@Override
	        public void onStart() {super.onStart(); pd=ProgressDialog.show(GroupSettingsActivity.this, "Deleting Group", "Processing. Please wait..", true, true, null);}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String response=utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.deleteGroup.failure:"+response);
				Toast.makeText(GroupSettingsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if (pd!=null && pd.isShowing()){pd.dismiss();}
	        }
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {
				String response=utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.deleteGroup.success:"+response.replace("\n", " "));
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String status="failed",message="";
			    try {
			    	JSONObject json = new JSONObject(response);
			    	status=json.getJSONObject("Result").getString("Successful");
			    	message=json.getJSONObject("Result").getString("Message");
			    	String messagecode=json.getJSONObject("Result").getString("ErrorCode");		    
			    	String groupcode=json.getString("GroupCode");
			    	GroupsDatabase gdb=new GroupsDatabase(GroupSettingsActivity.this);
			    	gdb.init();
			    	gdb.remove(groupcode);
			    } catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status=json.getString("Successful");
						message=json.getString("Message");
						String messagecode=json.getString("ErrorCode");
						String groupcode=json.getString("GroupCode");
						// The local group row the reply names is removed in either response shape.
						GroupsDatabase gdb=new GroupsDatabase(GroupSettingsActivity.this);
						gdb.init();
						gdb.remove(groupcode);
					} catch (JSONException e1) {}
			    }
			    if (status.equalsIgnoreCase("false")){
			    	Toast.makeText(GroupSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			    } else {
			    	// Close this activity and reload contacts
			    	Intent intent = new Intent(GroupSettingsActivity.this, ContactsTabsActivity.class);
			    	// CLEAR_TOP removes the activities above an existing contacts screen, which
			    	// receives "contactsdelete" as its MODE.
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("MODE","contactsdelete");
			    	startActivity(intent);
			    	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			    	finish();
			    }
			    if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(GroupSettingsActivity.this);
				}
	      }});
    }
	
	/**
	 * Same request and reply handling as deleteGroup, posted to the leave script; a parsed reply
	 * removes the local row, and the screen returns to contacts.
	 */
	private void leaveGroup(final String groupcode){
		
		LoginManager sessionManager=	new LoginManager(this);
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"leavegroup.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php"; }
		
		SessionManager sm=	new SessionManager(this);

		RequestParams rp=new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", groupcode);
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		Log.e("NEWAPI", "NEWAPI.leaveGroup.params:"+rp.toString().replace("sessionid="+preferences.getString("sessionid", ""), "sessionid=***"));
		client.setTimeout(TIMEOUT);
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
	    	@Override
	        public void onStart() {super.onStart(); pd=ProgressDialog.show(GroupSettingsActivity.this, "Leaving Group", "Processing. Please wait..", true, true, null);}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String response=utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.leaveGroup.failure:"+response);
				Toast.makeText(GroupSettingsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if (pd!=null && pd.isShowing()){pd.dismiss();}
	        }
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {
				String response=utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.leaveGroup.success:"+response.replace("\n", " "));
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String status="failed",message="";
			    try {
			    	JSONObject json = new JSONObject(response);
			    	status=json.getJSONObject("Result").getString("Successful");
			    	message=json.getJSONObject("Result").getString("Message");
			    	String messagecode=json.getJSONObject("Result").getString("ErrorCode");		    
			    	String groupcode=json.getString("GroupCode");
			    	GroupsDatabase gdb=new GroupsDatabase(GroupSettingsActivity.this);
			    	gdb.init();
			    	gdb.remove(groupcode);
			    } catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status=json.getString("Successful");
						message=json.getString("Message");
						String messagecode=json.getString("ErrorCode");
						String groupcode=json.getString("GroupCode");
						// The local group row the reply names is removed in either response shape.
						GroupsDatabase gdb=new GroupsDatabase(GroupSettingsActivity.this);
						gdb.init();
						gdb.remove(groupcode);
					} catch (JSONException e1) {}
			    }
			    if (status.equalsIgnoreCase("false")){
			    	Toast.makeText(GroupSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			    } else {
			    	// Close this activity and reload contacts
			    	Intent intent = new Intent(GroupSettingsActivity.this, ContactsTabsActivity.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("MODE","contactsdelete");
			    	startActivity(intent);
			    	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			    	finish();
			    }
			    if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(GroupSettingsActivity.this);
				}
	      }});
    }
	/**
	 * Used for non-admins, who can change only the flag. notification starts as Y, so any reply
	 * whose status isn't "false", even an unparsable one, sets the current group's flag to the
	 * server's value or to Y.
	 */
	private void updateGroupNotification(){
		
		LoginManager sessionManager=	new LoginManager(this);
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"updategroupnotification.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php"; }
		
		SessionManager sm=	new SessionManager(this);

		RequestParams rp=new RequestParams();
		if (notification.getText().toString().equalsIgnoreCase("On")){
			rp.add("notification", "Y");
		} else { rp.add("notification", "N"); }
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", databank.getInstance().currentGroup.getGroupId());
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		Log.e("NEWAPI", "NEWAPI.updateGroupNotification.params:"+rp.toString().replace("sessionid="+preferences.getString("sessionid", ""), "sessionid=***"));
		client.setTimeout(TIMEOUT);
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String response=utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updateGroupNotification.failure:"+response);
				Toast.makeText(GroupSettingsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
	        }
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {
				String response=utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.updateGroupNotification.success:"+response.replace("\n", " "));
				if (pd!=null && pd.isShowing()){pd.dismiss();}
				String status="failed",message="",notification="Y";
			    try {
			    	JSONObject json = new JSONObject(response);
			    	status=json.getJSONObject("Result").getString("Successful");
			    	message=json.getJSONObject("Result").getString("Message");
			    	String messagecode=json.getJSONObject("Result").getString("ErrorCode");		    
			    	notification=json.getString("Notification");
			    } catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status=json.getString("Successful");
						message=json.getString("Message");
						String messagecode=json.getString("ErrorCode");
						notification=json.getString("Notification");
					} catch (JSONException e1) {}
			    }
			    if (status.equalsIgnoreCase("false")){
			    	Toast.makeText(GroupSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			    } else {
			    	databank.getInstance().currentGroup.setNotification(notification);

			    }
	      }});
    }
	
	private static boolean isHoneycomb2() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; } // Honeycomb or newer
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:"+resultCode);
    	Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:"+Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK) {
        	float ratio=1;
        	if (mode.equalsIgnoreCase("gallery")){     			 
		           Uri selectedImageUri = data.getData();
		           String filemanagerstring = selectedImageUri.getPath();
		           // getPath resolves the content URI to a file path through the DATA column; when
		           // that gives null, the URI's own path is tried as a file in the else branch.
		           String selectedImagePath = getPath(selectedImageUri);
		           Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:"+selectedImagePath);
		           Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:"+filemanagerstring);
		           if (selectedImagePath != null){
		        	   File imgFile = new  File(selectedImagePath);
		        	   if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
		        		   // The pending field is cleared first. If the file decodes it is set to
		        		   // Base64 below; if not, nothing is pending.
		        		   my_photo="";
		        	   } else {
		        		   my_coverphoto="";
		        	   }
		        	   if(imgFile.exists()){
		        		   Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.exists:"+selectedImagePath);
		        		   Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		        		   // A file that won't decode stops here, with the pending field already
		        		   // cleared.
		        		   if (bitmap == null) { return; }
		      		       float width = bitmap.getWidth();
		      		       float height = bitmap.getHeight(); 
		      		       // Width comes from the aspect ratio, while height is imgWidth in both
		      		       // modes. With imgWidth 200 and a 1200x800 photo, ratio 1.5 gives wd 300
		      		       // and a 300x200 bitmap, later cropped to 200x200. Cover mode uses
		      		       // imgCoverWidth for the width only.
		      		       ratio = width / height;
		      		       int wd=0;
		      		       if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
		      		    	 wd=Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
		      		       } else {
		      		         wd=Math.round(databank.getInstance(getApplication()).imgCoverWidth*ratio); 
		      		       }
		      		       Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.cameraWidth:"+wd);
		      		       Bitmap bt = Bitmap.createScaledBitmap(bitmap, wd , databank.getInstance(getApplication()).imgWidth, false);
		      		       int rotation=getExifOrientationAttribute(imgFile.getAbsolutePath());
		      		       // rotateBitmap recycles its input when it rotates, so bt is reassigned
		      		       // and the old bitmap is never touched again.
		      		       bt=rotateBitmap(bt,rotation);
		      		       int dimension =  getSquareCropDimensionForBitmap(bt);
		      		       // extractThumbnail scales and center-crops to a square whose side is
		      		       // the shorter edge given by getSquareCropDimensionForBitmap.
		      		       bt = ThumbnailUtils.extractThumbnail(bt, dimension, dimension);
		      		       if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
		      		    	 RoundedAvatarDrawable  rounded=new RoundedAvatarDrawable (bt);
		      		    	 // NO_WRAP keeps the Base64 text on a single line for the form field.
		      		    	 my_photo = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);		      		     
		      		    	 photo.setImageDrawable(rounded);  
		      		       } else {
		      		    	 my_coverphoto = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);
		      		    	 coverphoto.setImageBitmap(bt);
		      		       }
		        	   }
		           } else {
		        	   File imgFile = new  File(filemanagerstring);
		        	   // Same steps as the branch above, applied to the path taken straight from
		        	   // the URI.
		        	   if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){ my_photo=""; } else { my_coverphoto=""; }
		        		   if(imgFile.exists()){
		        			   Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.exists:"+filemanagerstring);
		        			   Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		        			   if (bitmap == null) { return; }
		        		       float width = bitmap.getWidth();
		        		       float height = bitmap.getHeight(); 
		        		       ratio = width / height;
		        		       int wd=0;
		        		       if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
				      		    	wd=Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
				      		       } else {
				      		         wd=Math.round(databank.getInstance(getApplication()).imgCoverWidth*ratio); 
				      		       }
		        		       Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.cameraWidth:"+wd);
		        		       Bitmap bt = Bitmap.createScaledBitmap(bitmap, wd , databank.getInstance(getApplication()).imgWidth, false);
		        		       int rotation=getExifOrientationAttribute(imgFile.getAbsolutePath());
		        		       bt=rotateBitmap(bt,rotation);
		        		       int dimension =  getSquareCropDimensionForBitmap(bt);
		        		       bt = ThumbnailUtils.extractThumbnail(bt, dimension, dimension);
		        		       RoundedAvatarDrawable  rounded=new RoundedAvatarDrawable (bt);
		        		       if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
				      		    	 my_photo = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);			      		     
				      		    	 photo.setImageDrawable(rounded);
				      		       } else {
				      		    	 my_coverphoto = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);
				      		    	 coverphoto.setImageBitmap(bt);
				      		       }
		        		   }
		           }
		           
		        }
        	
		    if (mode.equalsIgnoreCase("camera")){
        		try {
                    // Unlike the gallery path, the pending field is not cleared first; if reading
                    // or processing throws, the catch logs it and any earlier pending image stays.
                    Bitmap thumbnail = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
	        		float width = thumbnail.getWidth();
	     		    float height = thumbnail.getHeight(); 
	      		    ratio = width / height;
	      		    int wd=0;
	      		    if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
	      		    	wd=Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
	      		    } else {
	      		        wd=Math.round(databank.getInstance(getApplication()).imgCoverWidth*ratio); 
	      		    }
	      		    Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.cameraWidth:"+wd);
	      		    Bitmap bt = Bitmap.createScaledBitmap(thumbnail, wd , databank.getInstance(getApplication()).imgWidth, false);
	      		    // Orientation is read from the file behind imageUri, found through getPath.
	      		    int rotation=getExifOrientationAttribute(getPath(imageUri));
	      		    bt=rotateBitmap(bt,rotation);
	      		    int dimension =  getSquareCropDimensionForBitmap(bt);
	      		    bt = ThumbnailUtils.extractThumbnail(bt, dimension, dimension);
	      		    RoundedAvatarDrawable  rounded=new RoundedAvatarDrawable (bt);
	      		    if (IMAGEUPDATEMODE.equalsIgnoreCase("AVATAR")){
	      		    	my_photo = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);
	      		    	photo.destroyDrawingCache();
	      		    	photo.setImageDrawable(rounded);
		      		} else {
		      		    my_coverphoto = Base64.encodeToString(convertBitmapToByteArray(this,bt), Base64.NO_WRAP);
		      		    coverphoto.destroyDrawingCache();
		      		    coverphoto.setImageBitmap(bt); 
		      		}
	      		    Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.cameraPhoto:"+my_photo);
        		} catch (Exception e){e.printStackTrace(); Log.e("CAMRO", "CAMRO:"+e.getMessage());}
        	}
        }
    }
	
	/**
	 * Reads the DATA column of the first row, which holds the file path MediaStore keeps for the
	 * image, and returns null when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if (cursor != null){
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    else{ return null;}
	}
	
	
	/**
	 * Returns the raw EXIF orientation code, or 0 when the file can't be read or has no tag; 0
	 * falls to rotateBitmap's default and leaves the image as it is.
	 */
	private int getExifOrientationAttribute(String path) {
        ExifInterface ei = null;
        try {ei = new ExifInterface(path);} catch (IOException e) {e.printStackTrace(); return 0;}
        String exifOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (exifOrientation == null) {return 0;}
        int ORIENTATION = Integer.parseInt(exifOrientation);
        return ORIENTATION;
    }
	
	/**
	 * Maps each EXIF code to a matrix: plain rotations for 90, 180 and 270 (the last done as -90),
	 * mirrors through a negative scale, and rotate-plus-mirror for transpose and transverse.
	 * NORMAL and unknown codes return the input untouched. Otherwise it returns a new bitmap and
	 * recycles the input, or returns null if memory runs out; other exceptions return the input.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        try {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: { return bitmap;}
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {matrix.setScale(-1, 1);break;}
                case ExifInterface.ORIENTATION_ROTATE_180: {matrix.setRotate(180);break;}
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {matrix.setRotate(180); matrix.postScale(-1, 1); break;}
                case ExifInterface.ORIENTATION_TRANSPOSE: {matrix.setRotate(90); matrix.postScale(-1, 1); break;}
                case ExifInterface.ORIENTATION_ROTATE_90: {matrix.setRotate(90);break;}
                case ExifInterface.ORIENTATION_TRANSVERSE: {matrix.setRotate(-90); matrix.postScale(-1, 1);break;}
                case ExifInterface.ORIENTATION_ROTATE_270: {matrix.setRotate(-90);break;}
                default:{return bitmap;}
            }
            try{
                  Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                  bitmap.recycle();
                  return bmRotated;
            }catch(OutOfMemoryError e){ e.printStackTrace(); return null;}
        } catch (Exception e) { e.printStackTrace(); return bitmap; }
    }
	
	/**
	 * Examples: 300x200 gives 200, 200x300 gives 200, and a square gives its height.
	 */
	public int getSquareCropDimensionForBitmap(Bitmap bitmap)
    {
        //If the bitmap is wider than it is tall 
        //use the height as the square crop dimension
		if (bitmap.getWidth() >= bitmap.getHeight()){return bitmap.getHeight();}
		else{  //If the bitmap is taller than it is wide or a square
		   //use the width as the square crop dimension
		    return bitmap.getWidth();
		}
    }
	
	public byte[] convertBitmapToByteArray(Context ctx, Bitmap sourceBitmap){		
		// The initial capacity is width times height bytes, e.g. 40000 for 200x200, and the stream
		// grows if the JPEG is larger. Quality 100 is the highest JPEG setting, and ctx is not
		// used.
		ByteArrayOutputStream buffer= new ByteArrayOutputStream(sourceBitmap.getWidth() * sourceBitmap.getHeight());
		sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
		return buffer.toByteArray();		
	}
	
	/**
	 * Uploads my_photo as a JPG resource. groupcode is read from currentGroup in onStart, so the
	 * preference key follows whichever group is current when the request starts. A parsed reply
	 * registers the resource code in DownloadDatabase and saves it as "avatar"+groupcode, which
	 * updateGroupProfile then sends.
	 */
	private void updateAvatar(){

	    RequestParams rp=new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("resourcetype", "JPG");
		rp.add("permissiontype", "A");
		rp.add("data", my_photo);		
		rp.add("tags", "");
		
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL().trim()+"upload.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL().trim()+"handshake.php"; }

		clientAvatar.setTimeout(TIMEOUT);
	    clientAvatar.post(targetURL, rp, new AsyncHttpResponseHandler() {
	    	String groupcode="";
	    	@Override
	    	public void onStart() { super.onStart();groupcode=databank.getInstance().currentGroup.getGroupId(); }
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {				
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updateAvatar.failure:"+content);
				makeToast("Update failed. Network error.");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {				
				String content = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.updateAvatar.response:"+content);
				String result="",message="";
				try {
					JSONObject json = new JSONObject(content);
					result=json.getJSONObject("Result").getString("Successful");
					message=json.getJSONObject("Result").getString("Message");
					String resourcecode=json.getString("ResourceCode");					
					DownloadDatabase dbase=new DownloadDatabase(getApplication());
					dbase.init();
					dbase.add(resourcecode, 1, "private");
					editor.putString("avatar"+groupcode, resourcecode);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("NEWAPI", "NEWAPI.updateAvatar.JSONerror:"+e.getMessage());
				}
				// A Result of "false" shows the server's message. Otherwise, "true" anywhere in
				// the raw reply counts as success: it clears the pending avatar and moves the
				// chain on through updateGroupProfile.
				if (result.contains("false")) {
					makeToast(message);
				} else if (content.contains("true")){
					makeToast("Group avatar updated.");
					my_photo="";
					updateGroupProfile();
				} else {
					makeToast("Group avatar update failed.");
				}
			}
	    });
	}
	
	/**
	 * Works like updateAvatar but for my_coverphoto, registering the code under "coverphoto" and
	 * saving it as "coverphoto"+groupcode.
	 */
	private void updateCoverPhoto(){
		
		RequestParams rp=new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("resourcetype", "JPG");
		rp.add("permissiontype", "A");
		rp.add("data", my_coverphoto);		
		rp.add("tags", "");
		
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL().trim()+"upload.php";
		} else { targetURL=databank.getInstance(getApplication()).getApiURL().trim()+"handshake.php"; }

		clientCoverPhoto.setTimeout(TIMEOUT);
	    clientCoverPhoto.post(targetURL, rp, new AsyncHttpResponseHandler() {
    		String groupcode="";
	    	@Override
	    	public void onStart() { super.onStart();groupcode=databank.getInstance().currentGroup.getGroupId(); }
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {				
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updateCoverPhoto.failure:"+content);
				makeToast("Update failed. Network error.");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] resp) {				
				String content = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.updateCoverPhoto.response:"+content);
				String result="",message="";
				try {
					JSONObject json = new JSONObject(content);
					result=json.getJSONObject("Result").getString("Successful");
					message=json.getJSONObject("Result").getString("Message");
					String resourcecode=json.getString("ResourceCode");					
					DownloadDatabase dbase=new DownloadDatabase(getApplication());
					dbase.init();
					dbase.add(resourcecode, 1, "coverphoto");
					Log.e("NEWAPI", "NEWAPI.updateCoverPhoto.commit:"+resourcecode);
					editor.putString("coverphoto"+groupcode, resourcecode);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("NEWAPI", "NEWAPI.updateAvatar.JSONerror:"+e.getMessage());
				}
				// Clearing my_coverphoto before calling updateGroupProfile lets the chain go on to
				// the profile post; if it stayed set, the cover would be uploaded again.
				if (result.contains("false")) {
					makeToast(message);
				} else if (content.contains("true")){
					makeToast("Group cover photo updated.");
					my_coverphoto="";
					updateGroupProfile();
				} else {
					makeToast("Group cover photo update failed.");
				}
			}
	    });
	}
}
