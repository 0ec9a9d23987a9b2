/*
 * Declares an Android activity whose state is a search input, a mode string starting at "single",
 * three contact lists that start empty and a selection flag that starts false.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ChipsDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.DistributionListDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Silences lint's NewApi warnings for the whole class, so calls above the minimum SDK level are no
 * longer flagged here.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

    OmtEditText Gsearch;
    /**
     * A plain String, so any check of the mode needs the exact same spelling and equals rather
     * than ==.
     */
    String currentmode = "single";
    /**
     * Each list starts empty and non-null, so it can be iterated or added to at once.
     */
    private List<contactModel> contacts = new ArrayList<contactModel>();
    private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
    private List<contactModel> chips = new ArrayList<contactModel>();
    /**
     * This is a boxed Boolean, so it is null-safe only while it holds a value; unboxing a null
     * would throw NullPointerException.
     */
    Boolean hasSelected = false;

}
