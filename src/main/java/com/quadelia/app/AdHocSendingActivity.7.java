package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.quadelia.customclasses.MaxHeightScrollView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.customclasses.PredicateLayout;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

	ChatDatabase cm;
	contactModel Gcm;
	String[] Gitems;
	SharedPreferences.Editor editor;
	SharedPreferences profiles;
	EditText gmess;
	ImageButton addChip;
	PredicateLayout groupbox;
	MaxHeightScrollView groupscroll;
	OmtEditText Gsearch;
	ListView chatList;
	EditText searchChip;
	contactsAdapter contactsadapter;
	List<String> Gnumbers = new ArrayList<String>();

	public static String generateRandomWord()
	{
		int numberOfWords = 1;
		String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for (int i = 0; i < numberOfWords; i++) {
			// nextInt(20) yields 0 to 19, so words are 3 to 22 lowercase letters long.
			char[] word = new char[random.nextInt(20) + 3]; // words of length 3 through 22
			for (int j = 0; j < word.length; j++) {
				word[j] = (char) ('a' + random.nextInt(26));
			}
			randomStrings[i] = new String(word);
		}

		return randomStrings[0];
	}

	private void initializeUser(contactModel thiscontact)
	{

		// The LOCAL marker is stripped before normalizing so the stored mobile is a bare number.
		thiscontact.setMobile(databank.getInstance(this).normalizeNumber(this, thiscontact.getMobile().replace("LOCAL","")));
		databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
		databank.getInstance(getApplication()).setCurrentContact(thiscontact);

		Intent myIntent = new Intent(this, ContactsTabsActivity.class);
		myIntent.putExtra("MODE", "ADHOC");
		myIntent.putExtra("MSG", gmess.getText().toString());
		// The message text goes into the intent, while the saved ad hoc message is cleared and the
		// toggle set, before this screen closes.
		editor.putString("ADHOCTOGGLE", "true");
		editor.putString("ADHOCMSG", "");
		editor.commit();
		onBackPressed();
		finish();

	}

	/**
	 * Converts dp to whole pixels, e.g. 10dp at density 2.0 gives 20.
	 */
	private int getPixels(int input)
	{
		Resources r = getResources();
		// Convert the dps to pixels
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
		return Math.round(px);
	}

	/**
	 * Counts as an image only when both the opening and closing img tags appear anywhere in the
	 * body.
	 */
	private String getType(String body)
	{
		// <img></img>
		if (body.contains("<img>") && body.contains("</img>"))
			return "image";
		else
			return "text";
	}
	
	private void saveBitmapToCache(String name,Bitmap bmp)
	{
		 // Bitmaps narrower than three pixels are not cached; others are stored scaled to 64 by 64
		 // as PNG under imagecache.
		 if (bmp.getWidth() < 3) return;
		 FileOutputStream	out = null;
		 try{
			 File dir = new File(getFilesDir() +"/imagecache/");
			 if ( ! dir.exists() ) { dir.mkdir(); }
			 Log.e("imagecache","imagecache: try set > " + getFilesDir() +"/imagecache/" + name + ".PNG");
			 out = new FileOutputStream(getFilesDir() +"/imagecache/" + name + ".PNG");
						
		     Bitmap bitmap = Bitmap.createScaledBitmap(bmp, 64, 64, true);	 			 
			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	     
		 }
		 catch(Exception e)
		 {
			 	Log.e("imagecache","imagecache: fail set > " + e.getMessage());
				e.printStackTrace();
		 }

		finally {
		       try {
		           if (out != null)
		               out.close();
		       } catch (IOException e) {
		    	   	Log.e("imagecache","imagecache: fail set > " + e.getMessage());
		    	   	e.printStackTrace();
		       }
		}
	}
	private Bitmap getBitmapFromCache(String name)
	{
		// get bitmap
		try
		{
			Bitmap bmp = null;
			Log.e("imagecache","imagecache: try get > " + getFilesDir() +"/imagecache/" + name + ".PNG");
			File file = new File(getFilesDir() +"/imagecache/" + name + ".PNG");
			// decodeFile returns null for a missing or unreadable file, so a null result means
			// nothing is cached under that name.
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			return bmp;
		}
		catch(Exception e)
		{
			Log.e("imagecache","imagecache: try fail > " + e.getMessage());
		}
		catch(Error er)
		{
			Log.e("imagecache","imagecache: try fail > " + er.getMessage());
		}
		return null;
	}
	private void clearBitmapCache()
	{
		// erase cache 
		try
		{
			Log.e("imagecache","imagecache: try erase > " + getFilesDir() +"/imagecache/");
			File dir = new File(getFilesDir() +"/imagecache/");
			if (dir.isDirectory()) 
			{
		        String[] children = dir.list();
		        // Only files directly inside imagecache are deleted; the folder itself stays.
		        for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
		        }
		    }
			
		}
		catch(Exception e)
		{
			Log.e("imagecache","imagecache: try erase > " + e.getMessage());
		}
		catch(Error er)
		{
			Log.e("imagecache","imagecache: try erase > " + er.getMessage());
		}
		return;
	}
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	private List<contactModel> chips = new ArrayList<contactModel>();
	
	
	private void drawChips()
	{
		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (searchChip != null)
		{
			searchChip.getText().toString();
		}
		ViewGroup insertPoint = (ViewGroup) findViewById(R.id.groupbox);

		insertPoint.removeAllViews();
		
		// redraw the chips in the order they were added, then add the search chip
		int ctr = 0;
		// ctr counts every chip, checked or not, so the close button's tag stays a valid index
		// into chips even when some chips are skipped.
		for (final contactModel temp : chips)
		{
			if (temp.isChecked)
			{
				int insertIndex = insertPoint.getChildCount();
				View v = vi.inflate(R.layout.chip, null);
				Log.e("gnumbers","gnumbers:" + temp.getMobile());
				TextView name = (TextView)v.findViewById(R.id.textView1);
				name.setText(getDisplayName(temp));
				TextView view1 = (TextView)v.findViewById(R.id.textView2);
				ImageView avatar = (ImageView)v.findViewById(R.id.avatar);
				
				TextView letter = (TextView)v.findViewById(R.id.textView3);

				ImageView remove = (ImageView)v.findViewById(R.id.close);
				// The tag is the chip's index at draw time; removeChip(int) relies on drawChips
				// running again after each removal so the tags never go stale.
				remove.setTag(ctr);
				remove.setOnClickListener(new View.OnClickListener() {
	
				    @Override
				    public void onClick(View v) {
				    	removeChip((int)v.getTag());
				    }
				});				
				letter.setText(temp.getLetter());
				avatar.setVisibility(View.GONE);
	
				insertPoint.addView(v, insertIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			}
			ctr++;
		}

		
		
		// The search field is rebuilt as a new view each redraw and always placed last, after the
		// chips; the watcher is attached to this new instance by initiateSearchChip.
		View v = vi.inflate(R.layout.search, null);
		
		searchChip = (EditText)v.findViewById(R.id.search);
		addChip = (ImageButton)v.findViewById(R.id.pluschip);
		addChip.setVisibility(View.GONE);
		addChip.setOnClickListener(new View.OnClickListener() {
			
		    @Override
		    public void onClick(View v) {

		    	
		    	String number = searchChip.getText().toString();
		    	
		    	// A number typed straight into the search field becomes a LOCAL chip whose name,
		    	// ID and mobile are all that number.
		    	contactModel cm = new contactModel(number,number,number,"","","","","","LOCAL",number,number,"","","");
		    	cm.isChecked = true;
		    	chips.add(cm);
		    	
		    	searchChip.setText("");
		    	
		    	drawChips();
				
		    }
		});		
		// Focus and cursor placement are posted so they run after the new view is attached to the
		// layout.
		searchChip.post(new Runnable() {
		    @Override
		    public void run() {
		    	searchChip.requestFocus();
		    }
		});
		searchChip.post(new Runnable() {
		    @Override
		    public void run() {
		    	searchChip.setSelection(searchChip.getText().length());
		    }
		});

		
		Log.e("SEARCHCHIP","SEARCHCHIP:" + searchChip.toString());
		initiateSearchChip();
		int insertIndex = insertPoint.getChildCount();
		insertPoint.addView(v,insertIndex,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Scrolling is posted so it runs after layout, keeping the search field in view as chips
		// wrap onto new lines.
		groupscroll.post(new Runnable() {
			@Override
			public void run() {
				groupscroll.fullScroll(View.FOCUS_DOWN);
			}
		});

			
		
	}
	private void setAvatar(contactModel temp,TextView letter,ImageView avatar)
	{
		final contactModel thiscontact = temp;
		if (temp.getType().equalsIgnoreCase("REG")) //omt user
		{
			String fileNameJPG = thiscontact.getImgpath() + ".jpg";
			String filePath = getFilesDir().getAbsolutePath();
			
			// A REG contact's picture is the file named by its image path plus ".jpg" in app
			// storage; without it a colored circle and the letter are shown.
			if (new File(filePath, fileNameJPG).exists()) //user has uploaded a dp? show that instead
			{
				File f = new File(filePath, fileNameJPG);
				if (f.exists()) 
				{
				    Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				    Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
				    //ROUNDED IMAGE
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bitmap);
				    avatar.setImageDrawable(rounded);					
				    letter.setVisibility(View.GONE);
				}
			} 
			else
			{
				// The color string is used as an index into the color table, so it must be a whole
				// number within that table's range.
				int color_circle = databank.getInstance().colors[Integer.parseInt(temp.getColor())];
				Log.e("COLOR:","COLOR:" + temp.getColor());
				Drawable myDrawable = getResources().getDrawable(color_circle);
				avatar.setImageDrawable(myDrawable);
				letter.setVisibility(View.VISIBLE);
				
			}
		}
		else
		{
			avatar.setImageResource(R.drawable.contact);//default for local
			Bitmap bmp = null;
			try
			{
				// Only the part before the first "<item>" is used as the photo lookup key.
				bmp = getByteContactPhoto(temp.getID().split("<item>")[0]);
			}
			catch (Exception e)
			{
				Log.e("CURRENTCONTACT","CURRENTCONTACT.error:" + e.getMessage());
			}
			
			if (bmp == null)
			{
				int color_circle = databank.getInstance().colors[Integer.parseInt(temp.getColor())];
				Log.e("COLOR:","COLOR:" + temp.getColor());
				Drawable myDrawable = getResources().getDrawable(color_circle);
				avatar.setImageDrawable(myDrawable);
				Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.null:");
			}
			else
			{
				// Bitmaps one pixel high or less are ignored and the default contact image set
				// above stays.
				if (bmp.getHeight() > 1)
				{
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bmp);
					
					
					avatar.setImageDrawable(rounded);					
				}
				Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.ok:");
			}
		}
	}
	private void removeChip(final int position)
	{
		// Every contact sharing this chip's ID is unchecked, not only the first match.
		final String id = chips.get(position).getID();
		for (int i = 0;i < contacts.size();i++)
		{
			if (contacts.get(i).getID().equalsIgnoreCase(id))
			{
				contacts.get(i).isChecked = false; //also remove the checked status
			}
		}
		chips.remove(position);

		contactsadapter.notifyDataSetChanged();
		drawChips();
	}

	/**
	 * Removes the newest chip and unchecks the matching contacts; on an empty chip list the index
	 * is -1 and the exception is swallowed, so nothing happens.
	 */
	private void removeLastChip()
	{
		try
		{
			final String id = chips.get(chips.size()-1).getID();
			
			for (int i = 0;i < contacts.size();i++)
			{
				if (contacts.get(i).getID().equalsIgnoreCase(id))
				{
					contacts.get(i).isChecked = false; //also remove the checked status
				}
			}
			chips.remove(chips.size()-1);
			contactsadapter.notifyDataSetChanged();
			drawChips();
			
		}
		catch (Exception e)
		{
			
		}
	}

	private void initiateSearchChip()
	{
		searchChip.addTextChangedListener(new TextWatcher() {

			
			@Override
			public void afterTextChanged(Editable s) {

				try
				{
					
					// The add button appears only for numeric input longer than two characters,
					// e.g. "123" but not "12".
					if ((isNumeric(s.toString())) && (s.length() > 2))
					{
						addChip.setVisibility(View.VISIBLE);
					}
					else
					{
						addChip.setVisibility(View.GONE);
					}
					if (s.toString().length() == 0)
					{
						searchChip.setHint("Type a name or a number");
					}
					else
					{
						searchChip.setHint("");
					}
					
					
					// Mirroring the text into Gsearch is what tells handleGroupClick whether the
					// filtered list is in use.
					Gsearch.setText(searchChip.getText());
	
					
					
					
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					chatList.setStackFromBottom(false);
					
					// An empty query leaves contactsFiltered as it was; only the adapter is
					// refreshed.
					if (s.length() == 0) {
						
						contactsadapter.notifyDataSetChanged();

					} else {
						// Keep only the contacts whose name, number or user name
						// contains the current text

						contactsFiltered.clear();
						
						for (contactModel c : contacts) {
							
							// A contact is added at most once, on the first of name, last name,
							// mobile or user name that contains the text, compared without case.
							if (c.getFirstName().toString().toLowerCase().contains(s.toString().toLowerCase())) 
							{
								contactsFiltered.add(c);
							}
							else if (c.getLastName().toString().toLowerCase().contains(s.toString().toLowerCase()))
							{
								contactsFiltered.add(c);
							}
							else if (c.getMobile().toString().toLowerCase().contains(s.toString().toLowerCase()))
							{
								contactsFiltered.add(c);
							}
							else if (c.getUserName().toString().toLowerCase().contains(s.toString().toLowerCase())) 
							{		
								contactsFiltered.add(c);
							}
						}
						contactsadapter.notifyDataSetChanged();

					}
				}
				catch (Exception e)
				{
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}
			
	    });
	}
	/**
	 * Drops every chip with this ID, compared without case; list checked flags are left for the
	 * caller to reset.
	 */
	private void removeChip(String id)
	{

		List<contactModel> chipsTemp = new ArrayList<contactModel>();
		List<contactModel> chipsNew = new ArrayList<contactModel>();
		chipsTemp.addAll(chips);
		for (int i = 0;i < chipsTemp.size();i++)
		{
			if (!chipsTemp.get(i).getID().equalsIgnoreCase(id))
				chipsNew.add(chipsTemp.get(i));
		}
		chips.clear();
		chips.addAll(chipsNew);
	}
	/**
	 * Falls back to the saved nickname only when both names are blank, since two empty trimmed
	 * names join to a single space.
	 */
	private String getDisplayName(contactModel cm)//get displayname
	{
		final String nick = profiles.getString(cm.getID() + "_nickname", "");
		final String disp = cm.getFirstName().trim() + " " + cm.getLastName().trim();
				String rtn = "";
				if (disp.equalsIgnoreCase(" "))
				{
					rtn = nick;
				}
				else
				{
					rtn = disp;
				}
				return rtn;
				
				
	}
	/**
	 * The position indexes contacts when the search box is empty and contactsFiltered otherwise,
	 * matching whichever list the adapter is showing; both branches must use the same test on
	 * Gsearch.
	 */
	private void handleGroupClick(final int position)
	{
		Log.e("smsbatchsender","smsbatchsender.item:" + contacts.get(position).getFirstName() + ">" + contacts.get(position).getMobile());
		if (Gsearch.getText().toString().trim().equalsIgnoreCase(""))
		{
			if (contacts.get(position).getType().equalsIgnoreCase("REG"))
			{
				// Registered contacts are cut back to their first number before the extras are
				// re-added, so repeated taps do not keep appending the same numbers.
				contacts.get(position).setMobile(contacts.get(position).getMobile().split(";")[0]); // keep only the first number
				contacts.get(position).setMobile(setAdditionalNumbers(contacts.get(position))); //look up for other omt numbers
			}
		}
		else
		{
			if (contactsFiltered.get(position).getType().equalsIgnoreCase("REG"))
			{
				contactsFiltered.get(position).setMobile(contactsFiltered.get(position).getMobile().split(";")[0]); // keep only the first number
				contactsFiltered.get(position).setMobile(setAdditionalNumbers(contactsFiltered.get(position))); //look up for other omt numbers
			}
		}
		// This log always reads from contacts, even when the tap came from the filtered list.
		Log.e("smsbatchsender","smsbatchsender.item.after:" + contacts.get(position).getFirstName() + ">" + contacts.get(position).getMobile());
		if (Gsearch.getText().toString().trim().equalsIgnoreCase("")) //no search
		{
			if (contacts.get(position).isChecked) //already in chips view remove
			{
				contacts.get(position).isChecked = false;
				removeChip(contacts.get(position).getID());
			}
			else
			{
				// A contact holding several semicolon-separated numbers goes through the picker
				// dialog instead of becoming a chip directly.
				if (contacts.get(position).getMobile().split(";").length > 1)
				{
					selectMobileNumbers(contacts.get(position));
				}
				else
				{
					contacts.get(position).isChecked = true;
					chips.add(contacts.get(position));
					searchChip.post(new Runnable() {
					    @Override
					    public void run() {
					    	searchChip.requestFocus();
					    }
					});
				}
			}

			contactsadapter.notifyDataSetChanged();
		}
		else //search active
		{
			if (contactsFiltered.get(position).isChecked) //already in chips view remove
			{
				contactsFiltered.get(position).isChecked = false;
				removeChip(contactsFiltered.get(position).getID());
			}
			else
			{
				if (contactsFiltered.get(position).getMobile().split(";").length > 1)
				{
					selectMobileNumbers(contactsFiltered.get(position));
				}
				else
				{
					contactsFiltered.get(position).isChecked = true;
					chips.add(contactsFiltered.get(position));
					searchChip.post(new Runnable() {
					    @Override
					    public void run() {
					    	searchChip.requestFocus();
					    }
					});
				}
			}

			contactsadapter.notifyDataSetChanged();
			// Clearing Gsearch after a pick from the filtered list returns the view to the full
			// contacts list.
			Gsearch.setText("");
		}
		drawChips();
		
	}
	private void selectMobileNumbers(contactModel cm)
	{
			Gcm = cm;
			Gitems = cm.getMobile().replace("LOCAL","").split(";");
			
			// The dialog's checked array has a fixed length of fourteen, so a contact with more
			// than fourteen numbers makes the loop below index past its end.
			final boolean[] bool = {false,false,false,false,false,false,false,false,false,false,false,false,false,false};

			// Gnumbers starts empty on every open, so numbers that show as pre-checked (already
			// chipped) are not in it unless the user unticks and reticks them; OK sends only what
			// was toggled on in this dialog.
			Gnumbers.clear();
			
			for (int t = 0; t < Gitems.length; t++)
			{
				bool[t] = isNumberSelected(Gitems[t]);
			}
			
	        new AlertDialog.Builder(this)
	                .setMultiChoiceItems(Gitems, bool,
	                        new DialogInterface.OnMultiChoiceClickListener() {
	                            public void onClick(DialogInterface dialog,
	                                    int whichButton, boolean isChecked) {

	                                if (isChecked) {
	                                	Gnumbers.add(Gitems[whichButton]);
	                                } else {
	                                	Gnumbers.remove(Gitems[whichButton]);
	                                }
	                            }
	                        })
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	String mobilenumber = "";
	                    	for (int i = 0;i < Gnumbers.size();i++)
	                    	{
	                    		mobilenumber = mobilenumber + Gnumbers.get(i) + ";";
	                    	}
	                    	// With nothing chosen the string stays empty and a chip with an empty
	                    	// mobile is still added; the trailing semicolon is only stripped when
	                    	// there is something to strip, e.g. "111;222;" becomes "111;222".
	                    	if (!mobilenumber.trim().equalsIgnoreCase(""))
	                    	{
		                    	// remove last semicolon
		                    	mobilenumber = databank.getInstance().removeLastChar(mobilenumber);
	                    	}
	                    	
	                    	Log.e("gnumbers","gnumbers.ok:" + mobilenumber);
	                    	// The chip is a copy carrying only the chosen numbers, while the list
	                    	// entry Gcm keeps all its numbers and is just marked checked; removing
	                    	// the chip later matches by ID, so the copy and the original stay
	                    	// linked through getID().
	                    	contactModel cm = new contactModel(Gcm);
	            	    	Gcm.isChecked = true;
	            	    	cm.setMobile(mobilenumber);
	            	    	
	            	    	cm.isChecked = true;
	            	    	chips.add(cm);
	            	    	searchChip.post(new Runnable() {
	            			    @Override
	            			    public void run() {
	            			    	searchChip.requestFocus();
	            			    }
	            			});
	            	    	contactsadapter.notifyDataSetChanged();
	            	    	drawChips();
	                    }
	                })
	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    	
	                    }
	                })
	               .setTitle("Select mobile number")
	               .show();
	}
	/**
	 * Compares the whole stored mobile string, so a chip holding "111;222" does not mark "111" as
	 * selected.
	 */
	private boolean isNumberSelected(String number)
	{
		boolean rtn = false;
		for (int b = 0;b<chips.size();b++)
		{
			if (chips.get(b).getMobile().equalsIgnoreCase(number))
			{
				rtn = true; 
				break;
			}
		}
		return rtn;
	}
	private String setAdditionalNumbers(contactModel thiscontact)
	{
		ContactsDatabase cd = new ContactsDatabase(this);
		
		String rtn = "";
		// The OMT marker is removed before the lookup, so the returned set begins with the bare
		// number.
		String omtnumber = thiscontact.getMobile().replace("OMT","");
		rtn = omtnumber;
		Log.e("setAdditionalNumbers","setAdditionalNumbers.lookingFor:" + omtnumber);
		contactModel cm = cd.getContactByNumber(omtnumber);
		// A first name of "deleted" is how a failed lookup comes back here; any other contact
		// counts as found.
		if (!cm.getFirstName().equalsIgnoreCase("deleted")) //found	
		{
			// Strips the looked-up number and the LOCAL marker from the stored list, then drops
			// the empty pieces left behind, so for omtnumber "555" and stored "LOCAL555;777" the
			// extra set is "777;" and the result is "555;777".
			String[] numbers = cm.getMobile().replace(omtnumber,"").replace("LOCAL","").split(";");
			String additional = "";
			for (int i = 0;i<numbers.length;i++)
			{
				if (!numbers[i].trim().equalsIgnoreCase(""))
					additional += numbers[i] + ";";
			}
			Log.e("setAdditionalNumbers","setAdditionalNumbers.found.additional:" + additional);
			if (!additional.trim().equalsIgnoreCase(""))
			{
				rtn = rtn + ";" + additional;
				rtn = databank.getInstance().removeLastChar(rtn);
				Log.e("setAdditionalNumbers","setAdditionalNumbers.newSet:" + rtn);
			}
		}
		else
		{
			Log.e("setAdditionalNumbers","setAdditionalNumbers.notFound:" + omtnumber);
		}

		
		Log.e("setAdditionalNumbers","setAdditionalNumbers.return:" + rtn);
		return rtn;
	}
}
