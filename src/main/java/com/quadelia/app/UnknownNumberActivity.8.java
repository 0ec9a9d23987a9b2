/*
 * Declares an Activity that also serves as a SimpleGestureFilter listener, holding a search field
 * and two lists of contact models that both start empty.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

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

/**
 * Applies to the whole class, so lint stays silent about calls to APIs newer than the minimum SDK
 * anywhere inside it.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements
		SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Package access, so other classes in com.quadelia.app can reach this field directly.
	 */
	OmtEditText Gsearch;
	/**
	 * Created at construction, so this list is empty rather than null before anything fills it.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();
	/**
	 * A separate list instance, so adding or removing entries here leaves the membership of
	 * contacts unchanged.
	 */
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();

}
