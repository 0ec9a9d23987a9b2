/*
 * Declares an Android Activity whose fields hold a message input, a chip layout inside a scroll
 * view, search inputs, a list view with its adapter, and lists of contact models; it defines no
 * methods, so no data moves between these fields here.
 */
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

/**
 * Suppresses lint's warnings about calls newer than the minimum API level, for every member of the
 * class.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

	ChatDatabase cm;
	contactModel Gcm;
	String[] Gitems;
	/**
	 * Edits made through a SharedPreferences.Editor are not stored until apply() or commit() is
	 * called on it.
	 */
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
	/**
	 * The four lists below start empty and non-null when the object is constructed, while every
	 * other field stays null until assigned.
	 */
	List<String> Gnumbers = new ArrayList<String>();
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	private List<contactModel> chips = new ArrayList<contactModel>();
}
