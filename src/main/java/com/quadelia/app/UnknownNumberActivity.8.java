package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;
import com.quadelia.utilities.SimpleGestureFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements
		SimpleGestureFilter.SimpleGestureListener {

	OmtEditText Gsearch;
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();

	/** Saves given bitmap to cache */
	private void saveBitmapToCache(String token, Bitmap bm) {
		// Bitmaps narrower than 3 px are never cached; getlocalphoto.onPostExecute treats a width
		// of 1 or less as no photo.
		if (bm.getWidth() < 3)
			return;
		FileOutputStream out = null;

		try {
			File f = new File(getFilesDir() + "/imagecache/");
			if (!f.exists()) {
				f.mkdir();
			}
			Log.e("imagecache",
					"imagecache: try set > " + getFilesDir()
							+ "/imagecache/" + token + ".PNG");
			out = new FileOutputStream(getFilesDir() + "/imagecache/"
					+ token + ".PNG");

			// Cached copies are always written as 64x64 PNG, whatever the source size.
			Bitmap scaledbm = Bitmap.createScaledBitmap(bm, 64, 64, true);
			scaledbm.compress(Bitmap.CompressFormat.PNG, 100, out);

		} catch (Exception e) {
			Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns bitmap from cache, or null if it could not be read
	 */
	private Bitmap getBitmapFromCache(String token) {
		Bitmap bitmap = null;
		File f;
		try {
			Log.e("imagecache",
					"imagecache: try get > " + getFilesDir()
							+ "/imagecache/" + token + ".PNG");
			f = new File(getFilesDir() + "/imagecache/" + token + ".PNG");
			// decodeFile returns null for a missing or unreadable file, which callers treat as a
			// cache miss.
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		} catch (Exception e) {
			Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		} catch (Error e) {
			Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		}
		return bitmap;
	}

	/** Deletes all files in the imagecache */
	private void clearBitmapCache() {
		try {
			Log.e("imagecache", "imagecache: try erase > " + getFilesDir()
					+ "/imagecache/");
			File dir = new File(getFilesDir() + "/imagecache/");
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
		} catch (Exception e) {
			Log.e("imagecache", "imagecache: try erase > " + e.getMessage());
		} catch (Error e) {
			Log.e("imagecache", "imagecache: try erase > " + e.getMessage());
		}
	}

	/** Refreshes the cached avatar without touching the view */
	public class updatelocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
		/**
		 * This is set and read only on the background thread.
		 */
		ImageView view;

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			view = params[0];
			Bitmap bmRing = null;
			String color = "1";
			String number = "omt";
			try {
				// The color is read in its own try first, so a tag whose id part later fails to
				// parse still keeps its color index for the placeholder below.
				color = ((String) view.getTag()).split("<item>")[1];
			} catch (Exception e) {

			}
			try {
				// The tag is split on "<item>": part 0 is the id with "+" and ";" removed, so
				// "+44;12" becomes "4412", then parsed as a contact id. A non-numeric id throws
				// and falls through to the placeholder.
				number = ((String) view.getTag()).split("<item>")[0].replace(
						"+", "").replace(";", "");
				color = ((String) view.getTag()).split("<item>")[1];
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(number));
				Uri photoUri = Uri.withAppendedPath(person,
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				Cursor cursor = getContentResolver().query(photoUri,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						null, null, null);
				if (cursor == null) {

					// With a null cursor, the placeholder is the color drawable from
					// databank.colors at the tag's color index.
					bmRing = ((BitmapDrawable) getResources().getDrawable(
							databank.getInstance().colors[Integer.parseInt(color)]))
							.getBitmap();
					saveBitmapToCache(number, bmRing);
					return bmRing;

				}
				try {
					if (cursor.moveToFirst()) {
						byte[] data = cursor.getBlob(0);
						if (data != null) {
							bmRing = BitmapFactory
									.decodeStream(new ByteArrayInputStream(data));
							if (bmRing != null) {
								RoundedAvatarDrawable personPhoto = new RoundedAvatarDrawable(
										bmRing);
								// A decoded photo is rounded before it is cached, so the cache
								// holds the finished avatar rather than the raw photo.
								bmRing = databank.getInstance().drawableToBitmap(personPhoto);
							}
							// If decoding returned null, saveBitmapToCache throws on it, and the
							// outer catch then falls through to the placeholder at the end.
							saveBitmapToCache(number, bmRing);
							return bmRing;
						} else {

							// A photo row with a null blob returns the placeholder without caching
							// it, so the contacts lookup runs again on the next bind.
							bmRing = ((BitmapDrawable) getResources()
									.getDrawable(
											databank.getInstance().colors[Integer
													.parseInt(color)]))
									.getBitmap();
							return bmRing;
						}

					} else {
						bmRing = ((BitmapDrawable) getResources()
								.getDrawable(databank.getInstance().colors[Integer.parseInt(color)]))
								.getBitmap();
						saveBitmapToCache(number, bmRing);
						return bmRing;
					}
				} finally {
					// The cursor is closed on every return path inside this try.
					cursor.close();
				}

			} catch (Exception e) {

			}
			// This is reached when any step throws. Here color may still be the default "1" and
			// number the default "omt".
			bmRing = ((BitmapDrawable) getResources().getDrawable(
					databank.getInstance().colors[Integer.parseInt(color)]))
					.getBitmap();
			saveBitmapToCache(number, bmRing);
			return bmRing;
		}

	}

	/**
	 * This does the same lookup as updatelocalphoto but also shows the result in the ImageView
	 * once done.
	 */
	public class getlocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
		ImageView view;

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result, or one 1 px wide or less, shows the generic contact drawable instead.
			if (result != null) {
				if (result.getWidth() > 1) {
					try {
						view.setImageBitmap(result);
					} catch (Exception e) {
						view.setImageResource(R.drawable.contact);
					}
				} else {
					try {
						view.setImageResource(R.drawable.contact);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					view.setImageResource(R.drawable.contact);
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			view = params[0];
			Bitmap bmRing = null;
			String color = "1";
			String number = "omt";
			try {
				color = ((String) view.getTag()).split("<item>")[1];
			} catch (Exception e) {

			}
			try {
				number = ((String) view.getTag()).split("<item>")[0].replace(
						"+", "").replace(";", "");
				color = ((String) view.getTag()).split("<item>")[1];
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(number));
				Uri photoUri = Uri.withAppendedPath(person,
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				Cursor cursor = getContentResolver().query(photoUri,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						null, null, null);
				if (cursor == null) {

					bmRing = ((BitmapDrawable) getResources().getDrawable(
							databank.getInstance().colors[Integer.parseInt(color)]))
							.getBitmap();
					saveBitmapToCache(number, bmRing);
					return bmRing;

				}
				try {
					if (cursor.moveToFirst()) {
						byte[] data = cursor.getBlob(0);
						if (data != null) {
							bmRing = BitmapFactory
									.decodeStream(new ByteArrayInputStream(data));
							if (bmRing != null) {
								RoundedAvatarDrawable personPhoto = new RoundedAvatarDrawable(
										bmRing);
								bmRing = databank.getInstance().drawableToBitmap(personPhoto);
							}
							saveBitmapToCache(number, bmRing);
							return bmRing;
						} else {

							bmRing = ((BitmapDrawable) getResources()
									.getDrawable(
											databank.getInstance().colors[Integer
													.parseInt(color)]))
									.getBitmap();
							return bmRing;
						}

					} else {
						bmRing = ((BitmapDrawable) getResources()
								.getDrawable(databank.getInstance().colors[Integer.parseInt(color)]))
								.getBitmap();
						saveBitmapToCache(number, bmRing);
						return bmRing;
					}
				} finally {
					cursor.close();
				}

			} catch (Exception e) {

			}
			bmRing = ((BitmapDrawable) getResources().getDrawable(
					databank.getInstance().colors[Integer.parseInt(color)]))
					.getBitmap();
			saveBitmapToCache(number, bmRing);
			return bmRing;
		}

	}

	private class contactsAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		int currpos = 0;
		public contactsAdapter() {
		}

		@Override
		public int getCount() {
			int foo = 0;
			// Any non-blank search text switches the adapter to contactsFiltered. getView and
			// getItemViewType use the same test, so count and positions stay in step.
			if (Gsearch.getText().toString().trim().length() > 0) {
				foo = contactsFiltered.size();
			} else {
				foo = contacts.size();
			}
			return foo;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			currpos = position;
			View v = view;

			contactModel thiscontact;

			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.contactmodellayout2,
						parent, false);
			}

			if (Gsearch.getText().toString().trim().length() > 0) {
				thiscontact = contactsFiltered.get(position);
			} else {
				thiscontact = contacts.get(position);
			}
			Log.i("contactstatus",
					"thiscontact:" + thiscontact.getFirstName() + ":"
							+ thiscontact.getContactstatus());
			TextView name = (TextView) v.findViewById(R.id.textView1);
			TextView snippet = (TextView) v.findViewById(R.id.textView2);
			ImageView image = (ImageView) v.findViewById(R.id.imageView1);
			ImageView status = (ImageView) v.findViewById(R.id.imageView2);
			
			TextView separator = (TextView) v.findViewById(R.id.textView4);
			Button approve = (Button) v.findViewById(R.id.approve);
			Button decline = (Button) v.findViewById(R.id.decline);
			Button cancel = (Button) v.findViewById(R.id.cancel);
			TextView letter = (TextView) v.findViewById(R.id.textView3);
			letter.setVisibility(View.VISIBLE);
			letter.setText(thiscontact.getLetter().toUpperCase());

			// Rows are recycled, so the buttons, their tags and the snippet/separator visibility
			// are reset on every bind before the type-specific setup.
			approve.setVisibility(View.GONE);
			decline.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);

			approve.setTag(thiscontact);
			decline.setTag(thiscontact);
			cancel.setTag(thiscontact);

			snippet.setVisibility(View.VISIBLE);
			separator.setVisibility(View.GONE);
			if(thiscontact.getType().equalsIgnoreCase("REG")){
				String type2 = getFilesDir().getAbsolutePath();
				String mypic = thiscontact.getImgpath() + ".jpg";
				String mypic2 = thiscontact.getImgpath() + ".gif";
				String mypic3 = thiscontact.getImgpath() + ".png";
				// For registered contacts the avatar is read from "<imgpath>.jpg" in the files
				// directory.
				if (new File(type2, mypic).exists()) {
					File imgFile = new File(type2, mypic);
					if (imgFile.exists()) {
						Drawable d = Drawable.createFromPath(imgFile
								.getAbsolutePath());
						Bitmap personPhoto = databank.getInstance().drawableToBitmap(d);
						RoundedAvatarDrawable mDrawable = new RoundedAvatarDrawable(
								personPhoto);
						
						image.setImageDrawable(mDrawable);
						letter.setVisibility(View.GONE);
						
					} 
				} else {
					// Without that file the color placeholder is shown and the initial letter
					// stays visible over it.
					Drawable myDrawable = getResources().getDrawable(databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())]);
					image.setImageDrawable(myDrawable);
				}
			}
			if(!thiscontact.getType().equalsIgnoreCase("REG")){
				try {

					// tag format read by the photo loaders: "<id><item><color index>"
					image.setTag(thiscontact.getID() + "<item>"+ thiscontact.getColor());
					// The cache key is the contact id. On a hit the cached bitmap is shown at once
					// and refreshed in the background; on a miss getlocalphoto loads it and sets
					// it on the view.
					Bitmap bm = getBitmapFromCache(thiscontact.getID());
					if (bm == null) {

						// On the thread-pool executor the row tasks run in parallel rather than
						// one after another.
						if (isHoneycomb()) {
							new getlocalphoto()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											image);
						} else {
							new getlocalphoto().execute(image);
						}
					} else {
						if (isHoneycomb()) {
							new UnknownNumberActivity.updatelocalphoto()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											image);
						} else {
							new updatelocalphoto().execute(image);
						}
						image.setImageBitmap(bm);
					}
				} catch (Exception e) {

				}
			}
			name.setText(thiscontact.getName());
			// A blank name falls back to the user name.
			if(thiscontact.getName().trim().equalsIgnoreCase("")){
				name.setText(thiscontact.getUserName());
			}
			try{
			snippet.setText(thiscontact.getSnippet().split(";")[0]);
			}catch(Exception e){
				
			}
			Log.e("thiscontact","thiscontact:"+thiscontact.getFirstName()+">"+thiscontact.getType());
			if (thiscontact.getType().equalsIgnoreCase("REG") == false) {
				status.setVisibility(View.GONE);
			} else {
				Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
				// getOnline is joined with "" so any value type can be parsed; only "true", in any
				// case, counts as online.
				if (!Boolean.parseBoolean(thiscontact.getOnline() + "")) {
					Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
					  status.setVisibility(View.VISIBLE);
					  status.setImageResource(R.drawable.offline);
				} else if (Boolean.parseBoolean(thiscontact.getOnline() + "")){
					Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.online);
				}
				Log.e("EMPTY","-----");
			}
			if (thiscontact.getType() == "SEPARATOR") {
				image.setVisibility(View.GONE);
				snippet.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
				
				v.setBackgroundColor(Color.parseColor("#4994bb"));
				approve.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);

				separator.setVisibility(View.VISIBLE);
				separator.setText(thiscontact.getUserName().toString());
				separator.setTextColor(Color.parseColor("#ffffff"));

				String gg = thiscontact.getUserName().toString();
				if (gg.toString().toLowerCase().contains("unread")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.unreadicon, 0);
				}
				if (gg.toString().toLowerCase().contains("recent")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.recenticon, 0);
				}
				// Each matching check overwrites the previous icon, so the last matching header
				// word wins.
				if (gg.toString().toLowerCase().contains("quadelia")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.omticonsmall, 0);
				}
				if (gg.toString().toLowerCase().contains("phone contacts")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.phoneicon, 0);
				}
				// Checked last, so an "unread" header keeps its own icon and also gets its own
				// background.
				if (gg.toString().toLowerCase().contains("unread")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.unreadicon, 0);
					v.setBackgroundColor(Color.parseColor("#0fb3c6"));
				}
			} else {
				image.setVisibility(View.VISIBLE);
				snippet.setVisibility(View.VISIBLE);
				name.setVisibility(View.VISIBLE);

					if (!thiscontact.getType().equalsIgnoreCase("REG")) {
						status.setVisibility(View.INVISIBLE);
						String num = "";
						try {
							num = thiscontact.getSnippet().split(";")[0];
						} catch (Exception e) {
						}
						// For unregistered rows whose snippet's first ";" field is numeric, the
						// snippet is hidden.
						if(isNumeric(num)){
							snippet.setVisibility(View.GONE);
						}else{
							snippet.setVisibility(View.VISIBLE);
						}


					} else {
						status.setVisibility(View.VISIBLE);
					}
					
				// A transparent background clears any separator color left on a recycled view.
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return v;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types: 0 for a normal row and 1 for a separator. Only type 1 is
			// pinned.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0; // this is a normal list element
			try {
				// While searching, no row is reported as a pinned header.
				if(Gsearch.getText().toString().trim().length() > 0){
					return 0;
				}else{
				// An out-of-range position throws here and is reported as a normal row.
				if (contacts.get(position).getType()
						.equalsIgnoreCase("separator")) {
					type = 1;
				}
				}
			} catch (Exception e) {
			}

			return type;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			Log.e("sections", "sections.type:" + viewType);
			return viewType == 1;

		}

	}

}
