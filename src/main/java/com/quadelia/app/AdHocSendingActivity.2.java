package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.quadelia.customclasses.MaxHeightScrollView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.customclasses.PredicateLayout;
import com.quadelia.database.ChipsDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.services.SMSBatchService;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity
{
	
	EditText gmess;
	Runnable resumeRunnable;
	Handler resumeHandler = new Handler();
	
	contactsAdapter contactsadapter;
	MaxHeightScrollView groupscroll;
	TextView Gstatus;
	PredicateLayout groupbox;
	
	public class SMSDeliveredListener extends BroadcastReceiver {
		private SharedPreferences preferences;

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
	ImageView ball;
	conversations db;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		try
		{
			Bundle bndl = getIntent().getExtras();
			// This extra key is the value of Intent.EXTRA_TEXT, so text shared into the app from
			// another one lands here. A missing extra becomes "" so later code can call string
			// methods on PassedText.
			PassedText = bndl.getString("android.intent.extra.TEXT");
			if (PassedText == null) {
				PassedText = "";
			}
			Log.e("BUNDLE", "BUNDLE:" + bndl.getString("android.intent.extra.TEXT"));
		}
		catch(Exception eX)
		{
			
		}
		catch(Error eX)
		{
			
		}

		Log.e("ONCREATE","ONCREATE:");
		Boolean hasPermanentMenuKey = true;
		try
		{
			// hasPermanentMenuKey does not exist on the oldest platform levels. Those throw
			// NoSuchMethodError, and the default of true is kept.
			hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		catch(NoSuchMethodError eX)
		{
			
		}
		
		// A window feature must be requested before setContentView, so this call cannot move below
		// the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		long createStart = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageeditor2);
		
		sendmain = (Button) findViewById(R.id.sendmain);
		smsicon = (ImageButton) findViewById(R.id.imageView3);
		
		final AdHocSendingActivity MMA = this;

		sendmain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Chips are saved first, so the selection being sent is also the one that is
				// stored.
				saveChips();
				
				// The batch is handed to SMSBatchService through the databank singleton rather
				// than as intent extras. The list is cleared before the copy, so chips from an
				// earlier batch never carry over. Both fields must be set before startService.
				databank.getInstance().batchChips.clear();
				databank.getInstance().batchChips.addAll(chips);
				databank.getInstance().batchMessage = gmess.getText().toString();
				Log.e("smsbatchsender","smsbatchsender.chipsToPass:" + databank.getInstance().batchChips.size());
				
				Intent intent = new Intent(MMA, SMSBatchService.class);
			    MMA.startService(intent);
			    
			    batchprogress = new ProgressDialog(MMA);
			    batchprogress.setTitle("Sending to group..");
			    batchprogress.setMessage("Sending SMS to group. Please wait.");
			    // The only way to close this dialog is the Cancel button, and that button also
			    // stops the batch service.
			    batchprogress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			    batchprogress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
			            new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	Intent intent = new Intent(MMA, SMSBatchService.class);
			    			    MMA.stopService(intent);
			                    dialog.dismiss();
			                }
			            });
			    batchprogress.show();

			}
		});

		setSMSReceiver();
		
		preferences = getSharedPreferences("settings",0);
		editor = preferences.edit();
		
		profiles = getSharedPreferences("profiles",0);
		profileseditor = profiles.edit();
		
		hasTurnBack = false;
		
		Gsearch = (OmtEditText) findViewById(R.id.sendto);
		
		Drawable xdraw = getApplicationContext().getResources()
				.getDrawable(R.drawable.searchdraw);

		Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, xdraw,
				null);

		ImageButton backbutton = (ImageButton) findViewById(R.id.tabicon_burger);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		gmess = null;
		gmess = (EditText) findViewById(R.id.text);
		groupbox = (PredicateLayout) findViewById(R.id.groupbox);
		
		groupscroll = (MaxHeightScrollView) findViewById(R.id.groupboxscroll);

		groupbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				groupscroll.post(new Runnable() {
					
					@Override
					public void run() {
						groupscroll.fullScroll(ScrollView.FOCUS_DOWN);
						
					}
				});
				searchChip.requestFocus();
				if(searchChip.getText().toString().toLowerCase().contains("type a name"))
				{
					searchChip.setSelection(0);
				}
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);          
				mgr.showSoftInput(searchChip, InputMethodManager.SHOW_IMPLICIT);
				
			}
		});
		
		groupbutton = (ImageButton) findViewById(R.id.group);
		groupbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This toggles between "single" and "group". Group mode shows the chip box and the
				// batch send button and hides the search field. Single mode does the opposite. The
				// adapter is refreshed in both branches because item clicks and rows depend on
				// currentmode.
				if(currentmode.equalsIgnoreCase("single"))
				{
					currentmode = "group";
					Gsearch.setText("");
					smsicon.setVisibility(View.VISIBLE);
					sendmain.setVisibility(View.VISIBLE);
					Gsearch.setVisibility(View.INVISIBLE);
					groupbox.setVisibility(View.VISIBLE);
					groupscroll.setVisibility(View.VISIBLE);
					groupbutton.setImageResource(R.drawable.soloicon);
					contactsadapter.notifyDataSetChanged();
					drawChips();
				}
				else
				{
					currentmode = "single";
					smsicon.setVisibility(View.GONE);
					sendmain.setVisibility(View.INVISIBLE);
					Gsearch.setVisibility(View.VISIBLE);
					groupbox.setVisibility(View.INVISIBLE);
					groupscroll.setVisibility(View.GONE);
					groupbutton.setImageResource(R.drawable.groupicon);
					contactsadapter.notifyDataSetChanged();
				}
				
			}
		});

		if (PassedText != null && !PassedText.equalsIgnoreCase("")) {
			gmess.setText(PassedText);
		}
		
		Gsearch.addTextChangedListener(new TextWatcher(){
			
			   @Override  
			   public void afterTextChanged(Editable s) {
				   
				   try
				   {
						// Transcript mode and bottom stacking are switched off so the contact
						// results list starts at the top, not at the newest row.
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						chatList.setStackFromBottom(false);
						   
						   // An empty query hides the list and restores the search icon. Any text
						   // shows the list with the clear (x) icon, which the drawable click
						   // listener below turns into a reset.
						   if (s.length() == 0) { 
							      
							    contactsadapter.notifyDataSetChanged();
							    Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.searchdraw);
								Gsearch.setCompoundDrawablesWithIntrinsicBounds(null,
										null, xdraw, null);
							     
							    chatList.setVisibility(View.INVISIBLE);
							
							} else  { 
								
								  chatList.setVisibility(View.VISIBLE);
								  Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.xdraw); 
								  Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null,xdraw, null);
							      contactsFiltered.clear();
							      // match against first name, last name, mobile number or user name
							      for(contactModel c:contacts)
							      {
							    	  // The else-if chain adds each contact at most once, even
							    	  // when several fields match the query. Matching is
							    	  // case-insensitive substring matching, so "ann" matches
							    	  // "Joanne".
							    	  if(c.getFirstName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getLastName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getMobile().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getUserName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							      }
							      contactsadapter.notifyDataSetChanged();
							
							}  
				   }
				   catch(Exception eX)
				   {
				   }
				   
			   }          
		 
			   @Override  
			   public void beforeTextChanged(CharSequence s, int start, int count,
			     int after) {
			   }          
		 
			   @Override  
			   public void onTextChanged(CharSequence s, int start, int before,  
			     int count) { 
				   // Any edit to the search text clears hasSelected. A number typed after picking
				   // a contact is then treated as a new ad hoc address when Done is pressed.
				   hasSelected = false;
			     
			   }          
			  });
		
		Gsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {        

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	
	            	String in = Gsearch.getText().toString();

					 in = in.replace("+", "");
					 // This check runs after every "+" is removed, so "+639..." becomes "639..."
					 // and passes. Only numbers starting with 63, 09 or 9 reach the lookup.
					 if (!in.startsWith("63") && !in.startsWith("09") && !in.startsWith("9")) {
							makeToast("SMS to this country is not yet supported.");
						} else 
	            	
	            	if(hasSelected == false && (isNumeric(Gsearch.getText().toString()) ))
	         	   {
	         		  
	         		  ContactsDatabase cd = new ContactsDatabase(getApplication());
				 		cd.init();
				 		
				 		OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
	         		  
	         		  String address = Gsearch.getText().toString();
	         		
	         		  Log.e("INBOXCLICK","INBOXCLICK.address:" + address);
	         		  
	         		  // keep the last ten digits and prefix a leading zero
	         		  String phoneNumber = (reverseIt(address).replace(" ", ""));
	         		  phoneNumber = phoneNumber.replace("+", "");
	         		  
	         		  String raw = reverseIt(address).replace(" ", "");
	         		  raw = raw.replace("+", "");
	         		  
	         		  if(phoneNumber.length() > 10)
	         		  {
	         			  phoneNumber = phoneNumber.substring(0, 10);
	         		  }
	         		  // Only numbers with at least ten digits get the "0" prefix. Shorter input is
	         		  // simply reversed back to its original order.
	         		  if(phoneNumber.length() >= 10)
					  {
						  phoneNumber = ("0" + reverseIt(phoneNumber));
					  }
					  else
					  {
						  phoneNumber = reverseIt(phoneNumber);
					  }
	         		  // For short or non-numeric results, leading zeros are stripped. The (?!$)
	         		  // lookahead keeps one character, so "0012" becomes "12" but "0" stays "0".
	         		  if(phoneNumber.length() < 10 || !isNumeric(phoneNumber))
	         		  {
	         			 phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
	         		  } 
	         		  
	         		  if(raw.length() > 12)
	         		  {
	         		  } 
	         		  if(!isNumeric(address))
	         		  {
	         		  }
	         		  
	         		  // The app's own contact store is searched first. The device contacts are
	         		  // used only when it has no entry for the normalized number.
	         		  contactModel orphan = omtcd.getContactByMobile(databank.getInstance().normalizeNumber(AdHocSendingActivity.this, phoneNumber));
	         		  if(orphan == null)
	         		  {
		         		  orphan = cd.getContactByNumber(databank.getInstance().normalizeNumber(AdHocSendingActivity.this, phoneNumber));
	         		  }
	         		  
	         		  Log.e("INBOXCLICK","INBOXCLICK.user:" + orphan.getFirstName());
	         		  
	         		  // A lookup that returns a contact named "deleted" is replaced by a local
	         		  // placeholder built from the normalized number. The placeholder uses "#" as
	         		  // its index letter.
	         		  if(orphan.getFirstName().trim().equalsIgnoreCase("deleted"))
	         		  {
	         			  Log.e("INBOXCLICK","INBOXCLICK.deleted");
	         			  phoneNumber = databank.getInstance(getApplication()).normalizeNumber(getApplication(), phoneNumber);
	         			  orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "",
								"NA", "", "", "NA", "LOCAL", phoneNumber,address,
								"NA", "NA", "NA");
	         			  orphan.letter = "#";
	         		  }

	         		  initializeUser(orphan);
	         		  
	         	   }
	            } 
	            // Returning false lets the IME carry on with its default Done handling, such as
	            // closing the keyboard.
	            return false;
	        }        
	    });
		
		Gsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	        @Override

	        public void onFocusChange(View v, boolean hasFocus) {

	            executeUserIdentity();

	        }

	    });
		
		contactsadapter = new contactsAdapter();
		
		Gsearch.setDrawableClickListener(new OmtEditText.DrawableClickListener() {
			public void onClick(OmtEditText.DrawableClickListener.DrawablePosition target) {
				switch (target) {

				case RIGHT:
					Gsearch.setText("");
					break;

				default:
					break;
				}
			}
		});

		ImageView avatar = (ImageView) findViewById(R.id.imageView1);
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.e("VIEWPROFILE","showContactDetails();");
				showContactDetails();

			}
		});

		ball = (ImageView) findViewById(R.id.imageView2);

		textListen = new SMSListener();
		deliveryListen = new SMSDeliveredListener();

		IntentFilter receivedFilter = new IntentFilter("SMS_RECEIVED");
		receivedFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		
		IntentFilter deliverFilter = new IntentFilter("SMS_DELIVER");
		deliverFilter.addAction("android.provider.Telephony.SMS_DELIVER");
		
		sm = new SessionManager(this);

		db = new conversations(this);
		db.init();

		Button closeButton = (Button) findViewById(R.id.button2);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.leftorightend,
						R.anim.rightoleftend);
			}
		});

		RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.frameLayout2);

		chatList = (ListView) findViewById(R.id.listView1);
		chatList.setVisibility(View.INVISIBLE);
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// load older messages once the edge message scrolls into view
				if (thischatG != null
						&& thischatG.getMid().equalsIgnoreCase(edge)
						&& (chatlistposition >= firstVisibleItem && chatlistposition <= (firstVisibleItem + visibleItemCount))
						&& maxed == false) {
					getMoreMessages();
					Log.e("GETOLDER", "GETOLDER.getMoreMessages();");
				}

			}

		});

		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				if(currentmode.equalsIgnoreCase("group"))
				{
					handleGroupClick(position);
				}
				else
				{
				
				// A contactsAdapter means the list is showing contact search results, not chat
				// rows. Those clicks pick a recipient and never reach the status-text logic below.
				if(chatList.getAdapter().getClass() == contactsAdapter.class)
				{
					contactModel thiscontact;
					// The position must be read from the same list the adapter is showing: the
					// full contacts list for an empty query, otherwise the filtered list.
					if(Gsearch.getText().toString().trim().equalsIgnoreCase(""))
					{
						thiscontact = contacts.get(position);
					}
					else
					{
						thiscontact = contactsFiltered.get(position);
					}
					
					// SEPARATOR rows are section headers and cannot be selected.
					if(!thiscontact.getType().equalsIgnoreCase("SEPARATOR"))
					{
						databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
						databank.getInstance(getApplication()).setCurrentContact(thiscontact);
						databank.getInstance(getApplication()).setPosition(position);
						
						Intent myIntent = new Intent(AdHocSendingActivity.this, ContactsTabsActivity.class);
						myIntent.putExtra("MSG", gmess.getText().toString());
						myIntent.putExtra("MODE","ADHOC");
						// The ad hoc flag and a cleared message are committed before going back,
						// so the screen underneath can read them from the "settings" preferences.
						editor.putString("ADHOCTOGGLE", "true");
						editor.putString("ADHOCMSG", "");
						editor.commit();
						onBackPressed();
					}
					
					return;
				}

				Gstatus = (TextView) view.findViewById(R.id.textView2);
				// Tapping a row already marked "sent" only cancels any pending restore of the
				// status text.
				if (Gstatus.getText().toString().toLowerCase().equalsIgnoreCase("sent")) {
					
					try {
						resumeHandler.removeCallbacks(resumeRunnable);
					} catch (Exception eX) {
					}
					
				} else {
						
						if(chats.get(position).getReadtime() != null)
						{
							String rt = chats.get(position).getReadtime();
							// A read time that is empty, "na" or "null" means the message has not
							// been read, so no "Seen" text is shown.
							if(
									rt.length() == 0 || rt == null || rt.toLowerCase().equalsIgnoreCase("na") || rt.toLowerCase().equalsIgnoreCase("null")
							)
							{
								return;
							}
						}
						
						Animation fadeIn = new AlphaAnimation(0, 1);
						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1300);

						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setStartOffset(1300);
						fadeOut.setDuration(1300);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);
						Gstatus.setAnimation(animation);

						// Only four-character status text is swapped for "Seen" plus the read
						// time. If formatting the time throws, plain "Seen" is shown instead.
						if (Gstatus.length() == 4) {
							
							if (sameDay(chats.get(position).getTimestamp().toString(),
									chats.get(position).getReadtime())) {
								try {
									Gstatus.setText("Seen "
											+ convertoToReadTimeReadable(chats.get(
													position).getReadtime()));
								} catch (Exception e) {
									Gstatus.setText("Seen");
								}

							} else {
								try {
									Gstatus.setText("Seen "
											+ convertoToReadTimeReadable(chats.get(
													position).getReadtime()));
								} catch (Exception e) {
									Gstatus.setText("Seen");
								}
							}
							
						} else {
							Gstatus.setText("Seen");
						}
						
						// restore the status text after a few seconds
						resumeRunnable = new Runnable() {
							@Override
							public void run() {

								chatadapter.notifyDataSetChanged();
								
								try {
									resumeHandler.removeCallbacks(resumeRunnable);
								} catch (Exception eX) {
								}

								Animation fadeIn = new AlphaAnimation(0, 1);
								fadeIn.setInterpolator(new DecelerateInterpolator());
								fadeIn.setDuration(300);

								Animation fadeOut = new AlphaAnimation(1, 0);
								fadeOut.setInterpolator(new AccelerateInterpolator());
								fadeOut.setStartOffset(300);
								fadeOut.setDuration(300);

								AnimationSet animation = new AnimationSet(false);
								animation.addAnimation(fadeIn);
								Gstatus.setAnimation(animation);

							}
						};

						resumeHandler.postDelayed(resumeRunnable, 5000);
					
				}
				}
			}

		});

		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Contact search rows have no context menu. For chat rows, separators are skipped
				// as well.
				if(chatList.getAdapter().getClass() == contactsAdapter.class)
				{
					return false;
				}

				currentChat = chats.get(position);
				if (currentChat.getOwner().equalsIgnoreCase("separator")) {
					return false;
				}

				// Each non-empty SIM slot is counted. "Send As SMS" is offered only when at least
				// one slot is set, or when the current contact's type is not "REG".
				int simcount = 0;
				if (sim1.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim2.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim3.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim4.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim5.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim6.trim().length() > 0) {
					simcount = simcount + 1;
				}

				String[] option;
				if (simcount > 0) {
					option = new String[] { "Copy", "Send As SMS" };
				} else {
					option = new String[] { "Copy" };
				}

				if (!databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG")) {
					option = new String[] { "Copy", "Send As SMS" };
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						AdHocSendingActivity.this,
						android.R.layout.select_dialog_item, option);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AdHocSendingActivity.this);
				builder.setTitle("Select Option");
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								if (which == 0) {
									// Below API level 11 only the older text ClipboardManager
									// exists. From API 11 on, a ClipData is used.
									if (Build.VERSION.SDK_INT < 11) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										clipboard.setText(currentChat
												.getMessage());
									} else {
										android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData
												.newPlainText("omtchat",
														currentChat
																.getMessage());
										clipboard.setPrimaryClip(clip);
									}
									makeToast("Message copied to clipboard.");
								}

								if (which == 1) {
									if (databank
											.getInstance(getApplication())
											.getCurrentContact().getType()
											.equalsIgnoreCase("REG")) {

										// For a REG contact with exactly one configured SIM, the
										// message is sent straight away as local SMS. With zero or
										// several SIMs, sendMenu lets the user choose how to send.
										int isMultiple = 0;
										if (sim1.trim().length() > 0) {
											isMultiple++;
										}
										if (sim2.trim().length() > 0) {
											isMultiple++;
										}
										if (sim3.trim().length() > 0) {
											isMultiple++;
										}
										if (sim4.trim().length() > 0) {
											isMultiple++;
										}
										if (sim5.trim().length() > 0) {
											isMultiple++;
										}
										if (sim6.trim().length() > 0) {
											isMultiple++;
										}

										if (isMultiple == 1) {

											sendmode = "sms";
											gmess.setText(currentChat
													.getMessage());
											setSendingBubble();
											sendMsg("LOCAL");

										} else {

											gmess.setText(currentChat
													.getMessage());

											sendMenu();

										}

									} else {
										gmess.setText(currentChat.getMessage());
										sendmode = "sms";
										setSendingBubble();
										sendMsg();
									}
								}
							}
						});
				builder.show();

				return false;
			}

		});

		TextView user = (TextView) findViewById(R.id.textView1);
		user.setText(databank.getInstance(getApplication()).getActiveContact()
				.toString());
		user.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.e("VIEWPROFILE","showContactDetails();");
				showContactDetails();

			}
		});

		chatadapter = new chatAdapter();

		chatList.setDivider(null);
		chatList.setAdapter(contactsadapter);
		// Contacts are loaded 500 ms after create so the first layout is not held up. The app's
		// own contacts come before device contacts, and that order fixes the positions item clicks
		// rely on.
		fetchRunnable = new Runnable() {
			@Override
			public void run() {

				OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
				ContactsDatabase cd = new ContactsDatabase(getApplication());
				
				omtcd.init();
				cd.init();
				
				contacts.clear();
				contacts.addAll(omtcd.getContacts()); 
				contacts.addAll(cd.getContacts()); 
				contactsadapter.notifyDataSetChanged();
				
			}
		};
		fetchHandler.postDelayed(fetchRunnable, 500);

		Button addContactButton = (Button) findViewById(R.id.button1);
		addContactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(AdHocSendingActivity.this,
						addContactActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);

			}
		});

		EditText mess = (EditText) findViewById(R.id.text);
		mess.setOnKeyListener(null);
		mess.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				return false;
			}
		});

		Button sendButton = (Button) findViewById(R.id.messageSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				sendmode = "sms";

				// The SMS send runs 300 ms after the tap, through sendHandler.
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						sendMessageSMS(null);
					}
				};
				sendHandler.postDelayed(sendRunnable, 300);

			}
		});
		
		long createEnd = System.currentTimeMillis();
		// The elapsed milliseconds are shown in seconds. For example, 250 ms is logged as 0.25.
		Log.e("CHATACTIVITY","CACTIVITY:OnCreate Took : " + (float) ((createEnd - createStart) * 0.001));
		
		try
		{
			// A "groupid" extra opens the screen in group mode with that saved group's members
			// preselected. Without the extra, the screen stays in single mode.
			PassedGroupID = getIntent().getExtras().getString("groupid");
			if (PassedGroupID != null) {
				// open in group mode with the saved group's chips selected
				Handler chipsHandler = new Handler();
				Runnable chipsRunnable = new Runnable() {
					@Override
					public void run() {

						OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
						ContactsDatabase cd = new ContactsDatabase(getApplication());
						
						omtcd.init();
						cd.init();
						
						contacts.clear();
						contacts.addAll(omtcd.getContacts()); 
						contacts.addAll(cd.getContacts()); 
						contactsadapter.notifyDataSetChanged();
						
						ChipsDatabase chipsdb = new ChipsDatabase(AdHocSendingActivity.this);
						chipsdb.init();
						
						// callOnClick flips currentmode from its initial "single" to "group". The
						// chips are then loaded, matching contacts are checked, and the chips are
						// drawn again.
						groupbutton.callOnClick();
						chips = chipsdb.getItems(PassedGroupID);
						
						for(int i = 0; i < contacts.size(); i++)
						{
							if(isAChip(contacts.get(i).getID()))
							{
								contacts.get(i).isChecked = true;
							}
						}
						
						drawChips();
						contactsadapter.notifyDataSetChanged();
						
					}
				};
				chipsHandler.postDelayed(chipsRunnable, 100);
			}
			
			Log.e("BUNDLE", "BUNDLE:" + PassedGroupID);
		}
		catch(Exception eX)
		{
			
		}
		catch(Error eX)
		{
			
		}
		
	}
	
	Handler fetchHandler = new Handler();
	Runnable fetchRunnable;
	
	Handler sendHandler = new Handler();
	Runnable sendRunnable;
	ImageButton smsicon;
	
	EditText searchChip;
	
	chatModel currentChat;
	
	OmtEditText Gsearch;
	
	ArrayAdapter<chatModel> chatadapter; 
	
	SharedPreferences preferences;
	SharedPreferences profiles;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor profileseditor;
	
	Button sendmain;
	
	ProgressDialog batchprogress;
	
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	
	private List<contactModel> chips = new ArrayList<contactModel>();
	
	Boolean hasSelected = false;
	
	chatModel thischatG;
	String PassedText;
	String PassedGroupID;
	String edge = "";
	String sendmode = "";
	int chatlistposition;
	Boolean hasTurnBack;
	Boolean maxed;
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";
	
	ListView chatList;
	
	String currentmode = "single";
	
	List<chatModel> chats = new ArrayList<chatModel>();
	
	SMSListener textListen;
	SMSDeliveredListener deliveryListen;
	
	SessionManager sm;
	
	ImageButton groupbutton;
	
}
