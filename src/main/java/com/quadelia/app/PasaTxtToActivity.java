/*
 * Screen for choosing a transfer recipient by country dialing code and a masked mobile number: it
 * looks the number up on the server and, when exactly one account matches, opens the confirm
 * screen with that account's name, id and username. On creation it installs a default mask and
 * fetches the country list. processCountries fills three parallel lists (names, dialing codes,
 * masks) in the same index order, and the prefix field's picker dialog reads all three by the
 * chosen index. The inner MaskWatcher reformats the number field as the user types and is replaced
 * whenever a new country is picked. The shared ProgressDialog field pd is created before each
 * request and dismissed in that request's onFinish.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasaTxtToActivity extends Activity {
	/**
	 * Shared helper used here to turn response bytes into strings and to send the country-list
	 * request.
	 */
	databank		utils = databank.getInstance(getApplication());
	private List<contactModel>    members = new ArrayList<contactModel>();
	ListView contactList;
	AsyncHttpClient client = new AsyncHttpClient();
	ProgressDialog pd;
	EditText usernameGlobal;
	SharedPreferences preferences;
	EditText mobilenumber;
	EditText drop;
	/**
	 * Parallel lists filled by processCountries. Index i in clist, codelist and masklist describes
	 * the same country, so they are cleared and appended together and the picker reads all three
	 * with one index.
	 */
	List<String> clist = new ArrayList<String>();
	List<String> codelist = new ArrayList<String>();
	List<String> masklist = new ArrayList<String>();
	/**
	 * Current selection. processCountries sets these from entry 0, and the picker dialog
	 * overwrites mask and country.
	 */
	String prefix = "";
	String mask = "";
	String country = "";
	SharedPreferences.Editor editor;
	/**
	 * Format handed to MaskWatcher, where 'X' marks a digit slot and any other character is a
	 * separator.
	 */
	String CURRENT_FORMAT;
	String[] option;
	GroupModel currentgroup;
	/**
	 * Kept in a field so the old watcher can be removed before a new one is attached; otherwise
	 * two masks would act on the same text.
	 */
	MaskWatcher MASKED_WATCHER;

	@Override
	public void onBackPressed() {
		// Closes this screen and plays the reverse slide animation.
		super.onBackPressed();  
		this.finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pasa_to);
		usernameGlobal = (EditText) findViewById(R.id.min);
		drop = (EditText) findViewById(R.id.prefix);
		drop.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// If the country list has not arrived yet, the tap only starts a fetch with a
				// progress dialog (DISCREET) and shows no picker, so the user has to tap again
				// once the list is loaded.
				if (clist.size() == 0)
				{
					getCountries("DISCREET");
				}
				else
				{
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(PasaTxtToActivity.this);
					builderSingle.setTitle("Select Country");
					  final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(PasaTxtToActivity.this, android.R.layout.simple_list_item_1);
					  arrayAdapter.addAll(clist);
	
					  builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					  {
						  @Override
						  public void onClick(DialogInterface dialog, int which) 
						  {
							  dialog.dismiss();
						  }
					  });
	
					builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							drop.setText(codelist.get(which));
							mask = masklist.get(which);
							country = clist.get(which);
							// Drops as many leading characters from the mask as the dialing code
							// has, then strips one leading dash. For example, with a
							// three-character code and the PHL mask "XXX-XXX-XXX-XXXX", this gives
							// "-XXX-XXX-XXXX" and then "XXX-XXX-XXXX".
							mask = mask.substring(codelist.get(which).length(), masklist.get(which).length()); 
							if (mask.startsWith("-"))
							{
								mask = mask.replaceFirst("-", "");
							}
							// MaskWatcher only treats 'X' as a digit slot, so any '*' in the mask
							// becomes 'X'.
							CURRENT_FORMAT = mask.replace("*", "X");
							try
							{
								// Removes the previous watcher so that only the new country's mask
								// formats the field; a failure here is ignored.
								usernameGlobal.removeTextChangedListener(MASKED_WATCHER);
							}
							catch(Exception ex)
							{}
							MASKED_WATCHER = new MaskWatcher(CURRENT_FORMAT);
							usernameGlobal.addTextChangedListener(MASKED_WATCHER);
							// Widens the prefix field to fit the code. Longer than 3 characters
							// gives 120dp, exactly 2 gives 90dp, and any other length (0, 1 or 3)
							// gives 100dp.
							if (drop.getText().toString().length() > 3)
							{
								drop.getLayoutParams().width = convertDpToPixel(120, PasaTxtToActivity.this);
								drop.requestLayout();
							}
							else
							{	
								if (drop.getText().toString().length() == 2)
								{
									drop.getLayoutParams().width = convertDpToPixel(90, PasaTxtToActivity.this);
									drop.requestLayout();
								}
								else
								{
									drop.getLayoutParams().width = convertDpToPixel(100, PasaTxtToActivity.this);
									drop.requestLayout();
								}
							} 
							// Clears a number that was typed under the previous mask.
							if (usernameGlobal.getText().toString().length()>0)
							{
								usernameGlobal.setText("");
							}
						}
					});

					builderSingle.show();
				}
			}
		});

		TextView tabname = (TextView) findViewById(R.id.tabname);
		Typeface tf = Typeface.createFromAsset(getAssets(), "Quicksand-Bold.otf");
		tabname.setTypeface(tf);
			
	    ImageView androidback = (ImageView) findViewById(R.id.tabicon_burger);  
	    // Capturing button click event  
	    androidback.setOnClickListener(new OnClickListener() {  
	        
	        @Override  
	        public void onClick(View arg0) {  
	           onBackPressed();
	        }  
	            
	    });
	    
		TextView sku = (TextView) findViewById(R.id.sku);
		sku.setText(getIntent().getStringExtra("CREDITS")+" txt");

		mobilenumber = (EditText) findViewById(R.id.mobilenumber);
		
		// Installs the crash handler only if one is not already the default, so reopening this
		// screen does not replace it each time.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
		{
		    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", PasaTxtToActivity.this));
		}
		
		// The "settings" preferences supply the sessionid that searchAPI sends.
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
		
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Builds the full number as the prefix text followed by the typed number without
				// dashes. For example, prefix 63 and number 917-123-4567 give 639171234567.
				mobilenumber.setText(drop.getText().toString()+usernameGlobal.getText().toString().replace("-", ""));
				// Only the number field is checked for emptiness; a prefix alone is not enough to
				// search.
				if (usernameGlobal.getText().toString().trim().equalsIgnoreCase(""))
				{
					makeToast("Please enter pasa-txt recipient mobile number.");
				}
				else
				{
					searchAPI(mobilenumber.getText().toString());
				}
			}
		});
		
		LinearLayout contact = (LinearLayout) findViewById(R.id.contact);
		contact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
					// Opens the contact-based transfer screen and forwards the same credits value.
					Intent myIntent = new Intent(PasaTxtToActivity.this, TransferCreditsActivity.class);
					myIntent.putExtra("CREDITS", getIntent().getStringExtra("CREDITS"));
					PasaTxtToActivity.this.startActivity(myIntent);	
					overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
			}
		});
		
		// Default 3-3-4 digit mask, used until a country is picked from the dialog.
		CURRENT_FORMAT = "XXX-XXX-XXXX";
		try
		{
			usernameGlobal.removeTextChangedListener(MASKED_WATCHER);
		}
		catch(Exception ex)
		{}
		MASKED_WATCHER = new MaskWatcher(CURRENT_FORMAT);
		usernameGlobal.addTextChangedListener(MASKED_WATCHER);
		
		// NORMAL mode fetches without a progress dialog.
		getCountries("NORMAL");
	}
	
	public void makeToast(String msg)
	{
		// Any message containing "network", "session" or "system" (in any case) is silently
		// dropped. The error-code branches in searchAPI call Toast.makeText directly, so their
		// network messages do show.
		if (msg.toLowerCase().contains("network") || 
			msg.toLowerCase().contains("session") || 
			msg.toLowerCase().contains("system"))
		{}
		else
		{
			Toast tost = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
			tost.show();
		}
	}
	
	public void searchAPI(String s)
	{
		// Normalises the number. A leading "09" becomes "639", so "09171234567" becomes
		// "639171234567". A leading "+" is then removed. A number starting "+09" only loses the
		// plus, because the "09" check runs first.
		if (s.startsWith("09"))
		{
			s = s.replaceFirst("09", "639");
		}
		if (s.startsWith("+"))
		{
			s = s.replaceFirst("\\+", "");
		}
		try
		{
			// Hides the soft keyboard. Any failure, such as having no focused view, is ignored.
			InputMethodManager imm = (InputMethodManager) getSystemService(PasaTxtToActivity.this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		}
		catch(Exception ex)
		{}

		String targetURL = "";
		// The endpoint depends on the databank mode: "IP" uses searchusers.php, and anything else
		// uses contacts.php.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL =  databank.getInstance(getApplication()).getApiURL() + "searchusers.php";        			
		}
		else
		{
			targetURL =  databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		
		RequestParams rp    = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("searchstring", s);
		rp.add("includecurrentcontacts", "true");
		rp.add("tags", "");
		
		try
		{
			pd = new ProgressDialog(PasaTxtToActivity.this);		
			pd.setMessage("Checking recipient..");
			pd.show();
		}
		catch(Exception ex)
		{
			
		}
		
		// Cancels requests still pending for this context, so repeated taps do not deliver several
		// results.
		client.cancelRequests(this, true);
		client.post(targetURL, rp, new AsyncHttpResponseHandler()
        {
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
        	{
				makeToast("Network error. Please check your internet connection.");
        		Log.e("NEWAPI", "NEWAPI.searchusers.error:"+e.getLocalizedMessage());
        	}
        	
        	@Override
        	public void onFinish()
        	{
        		super.onFinish();
        		try
        		{
        			pd.dismiss();
        		}
        		catch (Exception e) {}
        	}
        	
        	@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp)
			{
				// If parsing fails, status stays "failed" and errorcode stays "", so none of the
				// branches below runs and nothing is shown.
				String response = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.searchusers.success:"+response);
				
				JSONObject json = new JSONObject();
				JSONArray contactsArray = new JSONArray();
				String status = "failed";
				String errorcode = "";
				try 
				{
					json = new JSONObject(response);
					status = json.getJSONObject("Result").getString("Successful");
					json.getJSONObject("Result").getString("Message");
					errorcode = json.getJSONObject("Result").getString("ErrorCode");
				} 
				catch (JSONException e1) 
				{
					Log.e("NEWAPI", "NEWAPI.searchusers.JSONerror:"+e1.getLocalizedMessage());
				}
				// Error codes 4 and 16 trigger device registration or session validation and ask
				// the user to retry, without looking at Matches.
				if (errorcode.equalsIgnoreCase("4"))
				{
					databank.getInstance(getApplication()).registerDevice(PasaTxtToActivity.this);
					Toast.makeText(PasaTxtToActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
				}
				else if (errorcode.equalsIgnoreCase("16"))
				{
					databank.getInstance(getApplication()).validateSession(PasaTxtToActivity.this);
					Toast.makeText(PasaTxtToActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
				}
				else if (status.equalsIgnoreCase("true"))
				{
					try 
					{
						contactsArray = json.getJSONArray("Matches");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Log.e("NEWAPI", "NEWAPI.searchusers.JSONerror:"+e.getLocalizedMessage());
					}

					// Exactly one match is required. Zero matches and several matches each show a
					// message, so the loop below runs once.
					if (contactsArray.length() == 0)
					{				
						makeToast("Mobile number is not a registered txtxt account.");
					}
					else if (contactsArray.length() > 1)
					{
						makeToast("Input exact mobile number starting with the country code.");
					}
					else
					{
						for (int i = 0; i < contactsArray.length(); i++)
						{
							try
							{
								Intent myIntent = new Intent(PasaTxtToActivity.this, PasaTxtConfirmActivity.class);
								myIntent.putExtra("CREDITS", getIntent().getStringExtra("CREDITS"));
								// NAME joins FirstName and LastName with a single space.
								myIntent.putExtra("NAME", contactsArray.getJSONObject(i).getString("FirstName")+" "+contactsArray.getJSONObject(i).getString("LastName"));
								myIntent.putExtra("USERCODE", contactsArray.getJSONObject(i).getString("UserID"));						
								myIntent.putExtra("USERNAME", contactsArray.getJSONObject(i).getString("UserName"));
								PasaTxtToActivity.this.startActivity(myIntent);
								overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
							}
							catch (Exception e)
							{
								Log.e("NEWAPI", "NEWAPI.searchusers.tryLoopError:"+e.getMessage());
								e.printStackTrace();
							}
						}
					}
				}
			}
        });
	}
	
	public void getCountries(String mode)
	{
		if (mode.equalsIgnoreCase("DISCREET"))
		{
			try
			{
				pd = new ProgressDialog(PasaTxtToActivity.this);		
				pd.setMessage("Please wait..");
				pd.show();
			}
			catch(Exception ex)
			{
				
			}
		}
		
		// The timeout is set on the shared client, so it also applies to later searchAPI posts.
		client.setTimeout(10000);
        utils.getCountries(this, client, new AsyncHttpResponseHandler()
        {
        	@Override
        	public void onFinish()
        	{
            	super.onFinish();
            	try
            	{
            		pd.dismiss();
            	}
            	catch (Exception e) {}        		
        	}
            
        	@Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
        	{
        		// Failure is only logged. The lists stay as they were, so an empty list makes the
        		// next prefix tap fetch again.
        		String content = utils.Stringify(errorResponse);
        		android.util.Log.e("NEWAPI", "NEWAPI.getCountries.error:"+content);
        	}

        	@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp)
        	{            		
				String content = utils.Stringify(resp);
        		android.util.Log.e("NEWAPI", "NEWAPI.getCountries.success:"+content);
        		
        		processCountries(content);
        	}
        });
	}
	
	/**
	 * Encodes the text as UTF-8, takes its SHA-1 digest and writes each byte as two hex digits,
	 * then lowercases the result. A 20-byte digest gives 40 characters.
	 */
	String sha1Hash( String toHash )
	{
	    String hash = null;
	    try
	    {
	        MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
	        byte[] bytes = toHash.getBytes("UTF-8");
	        digest.update(bytes, 0, bytes.length);
	        bytes = digest.digest();

	        StringBuilder sb = new StringBuilder();
	        for( byte b : bytes )
	        {
	            sb.append( String.format( "%02X", b ) );
	        }
	        hash = sb.toString();
	    }
	    catch( NoSuchAlgorithmException e )
	    {
	        e.printStackTrace();
	    }
	    catch( UnsupportedEncodingException e )
	    {
	        e.printStackTrace();
	    }
	    return hash.toLowerCase();
	}

	private void processCountries(String content)
	{		
		// "PHL" is the fallback if the telephony lookup or the ISO3 conversion throws. Otherwise
		// the network's two-letter country is turned into the three-letter form used by the
		// server's CountryCode.
		String countryCodeValue = "PHL";
		
		try 
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			countryCodeValue = tm.getNetworkCountryIso();
			Locale locale = new Locale("en",countryCodeValue);
			countryCodeValue = locale.getISO3Country();
	 
		} 
		catch (Exception e) 
		{
		} 
		catch (Error e) {
			
		}
	 
		android.util.Log.e("COUNTRYCODE", "COUNTRYCODE.locale:"+countryCodeValue);
		
		try 
		{
			JSONObject json = new JSONObject(content);
        	// The lists are rebuilt only when Successful is "true"; any other value leaves them
        	// unchanged.
        	if (json.getJSONObject("Result").getString("Successful").equalsIgnoreCase("true"))
        	{
        		JSONArray c =  json.getJSONArray("Countries");
				clist.clear();
				codelist.clear();
				masklist.clear();
				// The current network's country goes first, the rest follow
				for (int i=0;i<c.length();i++) 
				{
					// Matching uses CountryCode, not the name. The two passes keep the server's
					// order within each group.
					if (c.getJSONObject(i).getString("CountryCode").equalsIgnoreCase(countryCodeValue))
					{
						clist.add(formatCountry(c.getJSONObject(i).getString("CountryName")));
						// The mask is chosen by CountryCode, while formatCountry receives
						// CountryName.
						masklist.add(getMobileFormat(c.getJSONObject(i).getString("CountryCode")));
						codelist.add(c.getJSONObject(i).getString("DialingCode"));
					}
				}
				for (int i=0;i<c.length();i++) 
				{
					if (!c.getJSONObject(i).getString("CountryCode").equalsIgnoreCase(countryCodeValue))
					{
						clist.add(formatCountry(c.getJSONObject(i).getString("CountryName")));
						masklist.add(getMobileFormat(c.getJSONObject(i).getString("CountryCode")));
						codelist.add(c.getJSONObject(i).getString("DialingCode"));	
					}
				}
        	}	
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			// A parse error returns before the default selection below.
			return;
		}
    	
		try
		{
			// Selects entry 0 as the default. If the lists are empty, get(0) throws and the catch
			// leaves the fields as they were. Only the prefix text changes here; the number field
			// keeps its current mask until a country is picked in the dialog.
			prefix = codelist.get(0);
			mask = masklist.get(0);
			country = clist.get(0);
			drop.setText(prefix);
			Selection.setSelection(usernameGlobal.getText(), usernameGlobal.getText().length());
		}
		catch(Exception ex)
		{}
	}

	/**
	 * Maps a few three-letter codes to display names, ignoring case. Any other name is returned
	 * unchanged.
	 */
	private String formatCountry(String name)
	{
		if (name.equalsIgnoreCase("PHL"))
		{
			name = "Philippines";
		}
		if (name.equalsIgnoreCase("ARE"))
		{
			name = "United Arab Emirates";
		}
		if (name.equalsIgnoreCase("KWT"))
		{
			name = "Kuwait";
		}
		if (name.equalsIgnoreCase("QAT"))
		{
			name = "Qatar";
		}
		if (name.equalsIgnoreCase("SAU"))
		{
			name = "Saudi Arabia";
		}
		if (name.equalsIgnoreCase("USA"))
		{
			name = "United States";
		}
		if (name.equalsIgnoreCase("SGP"))
		{
			name = "Singapore";
		}
		if (name.equalsIgnoreCase("HKG"))
		{
			name = "Hong Kong";
		}
		if (name.equalsIgnoreCase("TWN"))
		{
			name = "Taiwan";
		}
		if (name.equalsIgnoreCase("MYS"))
		{
			name = "Malaysia";
		}
		return name;
	}
	private String getMobileFormat(String countryCode)
	{
		// Unknown countries get an all-X format with no separators. At most one of the checks
		// below can match.
		String format = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
		if (countryCode.equalsIgnoreCase("PHL"))
		{
			format = "XXX-XXX-XXX-XXXX";
		}
		if (countryCode.equalsIgnoreCase("USA"))
		{
			format = "XX-XXX-XXX-XXXX";
		}
		if (countryCode.equalsIgnoreCase("SGP"))
		{
			format = "XXX-XXXX-XXXX";
		}
		if (countryCode.equalsIgnoreCase("HKG"))
		{
			format = "XXXX-XXXX-XXXX";
		}
		if (countryCode.equalsIgnoreCase("ARE"))
		{
			format = "XXXX-XX-XXXXXXX";
		}
		if (countryCode.equalsIgnoreCase("KWT"))
		{
			format = "XXXX-XX-XXXXXXX";
		}
		if (countryCode.equalsIgnoreCase("QAT"))
		{
			format = "XXXX-XX-XXXXXXX";
		}
		if (countryCode.equalsIgnoreCase("SAU"))
		{
			format = "XXXX-XX-XXXXXXX";
		}
		if (countryCode.equalsIgnoreCase("TWN"))
		{
			format = "XXXX-XXX-XXXXX";
		}
		if (countryCode.equalsIgnoreCase("MYS"))
		{
			format = "XXXXXXXXXXXXX";
		}
		return format;
	}
	
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi/160 and truncates. For example, 120dp at 480dpi gives 360 px.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
    
	/**
	 * Formats the number field against the mask as characters are added. isRunning stops the
	 * watcher from reacting to its own edits, and isDeleting skips formatting whenever text is
	 * removed.
	 */
	public class MaskWatcher implements TextWatcher {
		private boolean isRunning = false;
		private boolean isDeleting = false;
		private final String mask;
		
		public MaskWatcher(String mask) {
		    this.mask = mask;
		}

		public MaskWatcher buildCpf() {
		    return new MaskWatcher("###.###.###-##");
		}


		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			// A change counts as a deletion when it removes more characters than it adds.
			isDeleting = count > after;
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
		    if (isRunning || isDeleting) {
			      return;
			}
		
			isRunning = true;
		
			int editableLength = editable.length();
		
			// While the text is shorter than the mask, the next separator is added or restored.
			// With "XXX-XXX-XXXX", typing the third digit makes the length 3, and mask[3] is '-',
			// so "917" becomes "917-". If the text is "9171" (length 4, as when the dash was not
			// added), mask[3] is '-', so it is inserted before the last digit, giving "917-1".
			if (editableLength < mask.length()) {
				if (mask.charAt(editableLength) != 'X') {
				    editable.append(mask.charAt(editableLength));
				} else if (mask.charAt(editableLength-1) != 'X') {
				    editable.insert(editableLength-1, mask, editableLength-1, editableLength);
				}
			} 
			else
			{
				// At or past the mask length, the text is cut to the mask length and the cursor
				// moved to the end. The setText call re-enters this watcher, but isRunning is
				// still true, so it returns at once.
				usernameGlobal.setText(editable.toString().substring(0, mask.length()));
				usernameGlobal.setSelection(usernameGlobal.getText().length());
			}
			isRunning = false;
		}
	}
	

}
