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

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

    OmtEditText Gsearch;
    String currentmode = "single";
    private List<contactModel> contacts = new ArrayList<contactModel>();
    private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
    private List<contactModel> chips = new ArrayList<contactModel>();
    Boolean hasSelected = false;

    /**
     * Builds a group key and a display name from the selected chips, then stores one chip row per
     * member plus one distribution list entry that shares the same group key.
     */
    private void saveChips() {
        String groupid = "";
        String groupname = "";
        List<contactModel> chipsTemp = new ArrayList<contactModel>();
        chipsTemp.addAll(chips);
        // Sorting by mobile makes the group key independent of selection order, so the same set of
        // recipients always produces the same key. If either mobile is null, the comparison falls
        // back to 1.
        Collections.sort(chipsTemp, new Comparator<contactModel>() {
            @Override
            public int compare(contactModel lhs, contactModel rhs) {
                int i = 1;
                try {
                    String valueA = lhs.getMobile();
                    String valueB = rhs.getMobile();
                    i = valueA.compareTo(valueB);
                } catch (Exception e) {
                }
                return i;
            }
        });
        // The group key is the sorted mobiles joined with no separator. For example, chips "0712"
        // and "0345" give "03450712".
        for (contactModel temp : chipsTemp) {
            Log.e("CHIPS.groupid", "CHIPS.groupid.add:" + temp.getMobile());
            groupid += temp.getMobile();
        }

        // Names keep selection order. A first name already present anywhere in the text, even as
        // part of a longer name, is not added again.
        for (contactModel temp : chips) {
            if (!groupname.contains(temp.getFirstName())) {
                groupname += temp.getFirstName() + ", ";
            }

        }
        Log.e("CHIPS.groupid", "CHIPS.groupid:" + groupid);
        // Trimming drops the trailing space so that removeLastChar removes the final comma. For
        // example, "Ann, Bob, " becomes "Ann, Bob".
        groupname = databank.removeLastChar(groupname.trim());
        ChipsDatabase chipsdb = new ChipsDatabase(this);
        chipsdb.init();
        for (contactModel temp : chips) {

            // Each row key is contact id + "<item>" + mobile + group key, so the same contact gets
            // a separate row in every group it joins.
            chipsdb.add(temp.getMobile(), temp.getUserName(), temp.getFirstName(), temp.getLastName(), temp.getEmail(), temp.getSnippet(),
                    temp.getImgpath(), "", temp.getType(), temp.getID() + "<item>" + temp.getMobile() + groupid, "", "", "1", temp.letter, temp.color, groupid, temp.getTags());
            Log.e("chiptag", "chiptag:" + temp.getFirstName() + "=" + temp.getTags());
        }
        DistributionListDatabase dlist = new DistributionListDatabase(this);
        dlist.init();
        // The list entry carries the group key in two fields, and its type is "group".
        dlist.add("", "", groupname, "", "", "", "", "", "group", groupid, "", "", "", "", "", groupid);
    }

    /**
     * Android's baseline density is 160 dpi. For example, 3 dp at 480 dpi gives 9 px. Callers cast
     * the result to int, which truncates it.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    /**
     * This only runs when nothing has been picked from the list and the search text is numeric. It
     * resolves the typed number to a contact and passes it to initializeUser.
     */
    private void executeUserIdentity() {
        // look up a typed number among the stored contacts
        if (!hasSelected) {
            if (isNumeric(Gsearch.getText().toString())) {
                ContactsDatabase cd = new ContactsDatabase(getApplication());
                cd.init();
                OmtContactsDatabase omtcd = new OmtContactsDatabase(
                        getApplication());
                String address = Gsearch.getText().toString();
                Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                // Reversing before cutting keeps the last ten digits, which drops any country
                // code. Spaces and "+" are stripped first.
                String number = reverseIt(address).replace(" ", "").replace("+", "");
                String number11 = reverseIt(address).replace(" ", "").replace("+", "");

                // For example, "+44 7700 900123" reversed and stripped is "321009007744". Its
                // first ten characters, reversed back, give "7700900123".
                if (number.length() > 10) {
                    number = number.substring(0, 10);
                }

                // A full ten-digit number gets a leading "0", so the example becomes
                // "07700900123".
                if (number.length() >= 10) {
                    number = "0" + reverseIt(number);
                } else {
                    number = reverseIt(number);
                }
                if (number.length() >= 10) {
                    if (isNumeric(number)) {

                    } else {
                        number = number.replaceFirst("^0+(?!$)", "");
                    }
                } else {
                    // Shorter numbers lose their leading zeros. The lookahead keeps one digit, so
                    // "000" becomes "0" rather than an empty string.
                    number = number.replaceFirst("^0+(?!$)", "");
                }

                if (number11.length() > 12) {

                } else {
                    if (isNumeric(address)) {

                    } else {

                    }

                }

                // App contacts are searched before device contacts. A device contact is only used
                // when there is no app match.
                contactModel user = omtcd.getContactByMobile(databank.getInstance()
                        .normalizeNumber(this, number));

                if (user == null) {
                    user = cd.getContactByNumber(databank.getInstance()
                            .normalizeNumber(this, number));
                }

                Log.e("INBOXCLICK", "INBOXCLICK.user:" + user.getFirstName());
                // A contact named "deleted" is swapped for a local placeholder built from the
                // number. The placeholder shows "#" as its avatar letter.
                if (user.getFirstName().trim().equalsIgnoreCase("deleted")) {
                    Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                    user = new contactModel(number, number, number, "", "NA", "",
                            "", "NA", "LOCAL", number, address, "NA", "NA",
                            "NA");
                    user.letter = "#";
                }

                initializeUser(user);
            }
        }

    }

    /**
     * This adapter drives the pinned section list. While the search box has text, rows come from
     * contactsFiltered; otherwise they come from contacts.
     */
    private class contactsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        public contactsAdapter() {
        }

        @SuppressLint("NewApi")
        @Override
        public int getItemViewType(int position) {
            // Type 1 marks a separator row, which the list pins as a header. While searching,
            // every row is type 0, so nothing is pinned.
            int type = 0;
            try {
                type = (Gsearch.getText().toString().trim().length() > 0 ? 0 : contacts.get(position).getType()
                        .equalsIgnoreCase("separator") ? 1 : 0);
            } catch (Exception e) {
            }
            return type;
        }

        @SuppressLint("NewApi")
        @Override
        public int getViewTypeCount() {
            // Must stay in step with the two values getItemViewType returns.
            return 2;
        }

        @Override
        public int getCount() {

            return (Gsearch.getText().toString().trim().length() > 0 ? contactsFiltered
                    .size() : contacts.size());
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        int currpos = 0;

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            currpos = position;
            View currentView = v;
            if (currentView == null) {
                currentView = getLayoutInflater().inflate(
                        R.layout.contactmodellayout_tickbox, parent, false);
            }
            contactModel thiscontact;

            if (Gsearch.getText().toString().trim().length() > 0) {
                thiscontact = contactsFiltered.get(position);
            } else {
                thiscontact = contacts.get(position);
            }
            Log.i("contactstatus",
                    "thiscontact:" + thiscontact.getFirstName() + ":"
                            + thiscontact.getContactstatus());
            TextView contactName = (TextView) currentView
                    .findViewById(R.id.textView1);
            TextView snippet = (TextView) currentView
                    .findViewById(R.id.textView2);
            ImageView avatar = (ImageView) currentView
                    .findViewById(R.id.imageView1);
            ImageView status = (ImageView) currentView
                    .findViewById(R.id.imageView2);
            TextView separator = (TextView) currentView
                    .findViewById(R.id.textView4);
            RelativeLayout wrapper = (RelativeLayout) currentView
                    .findViewById(R.id.wrapper);

            CheckBox cb = (CheckBox) currentView.findViewById(R.id.checkBox1);
            // The row position is stored on the checkbox so the shared click listener can tell
            // which row was tapped. Because views are recycled, it is reset on every bind.
            cb.setTag(position);
            // Both modes hide the checkbox and shrink it to 3 dp. The row tint below shows the
            // selection instead.
            if (currentmode.equalsIgnoreCase("single")) {
                cb.setVisibility(View.INVISIBLE);
                cb.getLayoutParams().width = (int) convertDpToPixel(3,
                        AdHocSendingActivity.this);
            } else {
                cb.setVisibility(View.INVISIBLE);
                cb.getLayoutParams().width = (int) convertDpToPixel(3,
                        AdHocSendingActivity.this);
            }

            // Checked rows get a light blue background and unchecked rows get white. Both branches
            // set the colour because a recycled view may carry the other state.
            if (thiscontact.isChecked) {
                cb.setChecked(true);
                wrapper.setBackgroundColor(Color.parseColor("#d7f3ff"));
            } else {
                cb.setChecked(false);
                wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGroupClick((Integer) v.getTag());
                }
            });

            Button approve = (Button) currentView.findViewById(R.id.approve);
            Button decline = (Button) currentView.findViewById(R.id.decline);
            Button cancel = (Button) currentView.findViewById(R.id.cancel);
            TextView letter = (TextView) currentView.findViewById(R.id.textView3);
            letter.setVisibility(View.VISIBLE);
            letter.setText(thiscontact.getLetter().toUpperCase());

            approve.setVisibility(View.GONE);
            decline.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            approve.setTag(thiscontact);
            decline.setTag(thiscontact);
            cancel.setTag(thiscontact);
            snippet.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            // App users show a stored avatar from the app files directory when a ".jpg" named
            // after the image path exists. Otherwise they get the colour circle indexed by their
            // colour value.
            if (thiscontact.getType().equalsIgnoreCase("REG")) {
                String filePath = getFilesDir().getAbsolutePath();
                String fileNameJPG = thiscontact.getImgpath() + ".jpg";
                String fileNameGIF = thiscontact.getImgpath() + ".gif";
                String fileNamePNG = thiscontact.getImgpath() + ".png";
                if (new File(filePath, fileNameJPG).exists()) {
                    File f = new File(filePath, fileNameJPG);
                    if (f.exists()) {
                        Drawable drawable = Drawable.createFromPath(f.getAbsolutePath());
                        Bitmap savedpic = databank.getInstance().drawableToBitmap(drawable);
                        RoundedAvatarDrawable d = new RoundedAvatarDrawable(savedpic);
                        avatar.setImageDrawable(d);
                        letter.setVisibility(View.GONE);
                    }
                } else {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    avatar.setImageDrawable(myDrawable);
                }

            }

            if (!thiscontact.getType().equalsIgnoreCase("REG")) {

                // Initials come from the first letters of the first two words of the name, for
                // example "Ann Lee" becomes "AL". A single word gives one letter, and anything
                // that throws, such as an empty name, leaves "#".
                String letters = "#";
                try {
                    if (thiscontact.getFirstName().split(" ").length > 1) {
                        letters = thiscontact.getFirstName().split(" ")[0]
                                .substring(0, 1)
                                + thiscontact.getFirstName().split(" ")[1]
                                .substring(0, 1);
                    } else {
                        letters = thiscontact.getFirstName().substring(0, 1);
                    }
                } catch (Exception e) {
                }
                letter.setText(letters);
                avatar.setImageResource(databank.colors[databank
                        .getWordColor(thiscontact.getFirstName())]);
            }
            contactName.setText(thiscontact.getName());
            // A blank display name falls back to the user name.
            if (thiscontact.getName().trim().equalsIgnoreCase("")) {
                contactName.setText(thiscontact.getUserName());
            }
            try {
                // Only the part before the first ";" is shown as the snippet.
                snippet.setText(thiscontact.getSnippet().split(";")[0]);
            } catch (Exception e) {
            }

            Log.e("thiscontact", "thiscontact:" + thiscontact.getFirstName() + ">" + thiscontact.getType());
            if (!thiscontact.getType().equalsIgnoreCase("REG")) {

                status.setVisibility(View.GONE);
            } else {
                Log.e("parseboolean", "thiscontact:" + thiscontact.getOnline());
                // The value is turned into text before parsing, so a null or any value other than
                // "true" counts as offline.
                if (Boolean.parseBoolean(thiscontact.getOnline() + "") == false) {
                    Log.e("parseboolean", "parseboolean:false" + thiscontact.getFirstName());
                    status.setVisibility(View.VISIBLE);
                    status.setImageResource(R.drawable.offline);
                } else {
                    if (Boolean.parseBoolean(thiscontact.getOnline() + "") == true) {
                        Log.e("parseboolean", "parseboolean:true:" + thiscontact.getFirstName());
                        status.setVisibility(View.VISIBLE);
                        status.setImageResource(R.drawable.online);
                    }
                }

                Log.e("EMPTY", "-----");
            }

            // Separator rows hide the contact widgets and show their label on a blue band.
            if ("SEPARATOR".equals(thiscontact.getType())) {
                // separator row
                avatar.setVisibility(View.GONE);
                snippet.setVisibility(View.GONE);
                contactName.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                currentView.setBackgroundColor(Color.parseColor("#4994bb"));

                approve.setVisibility(View.GONE);
                decline.setVisibility(View.GONE);
                separator.setVisibility(View.VISIBLE);
                separator.setText(thiscontact.getUserName().toString());
                separator.setTextColor(Color.parseColor("#ffffff"));
                String text = thiscontact.getUserName().toString();
                // The icon checks run in order and each match replaces the earlier icon. A label
                // containing "unread" also gets a different background.
                if (text.toString().toLowerCase().contains("unread")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unreadicon, 0);
                }
                if (text.toString().toLowerCase().contains("recent")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.recenticon, 0);
                }
                if (text.toString().toLowerCase().contains("quadelia")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.omticonsmall, 0);
                }
                if (text.toString().toLowerCase().contains("phone contacts")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.phoneicon, 0);
                }
                if (text.toString().toLowerCase().contains("unread")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unreadicon, 0);
                    currentView.setBackgroundColor(Color.parseColor("#0fb3c6"));
                }

            } else {
                avatar.setVisibility(View.VISIBLE);
                snippet.setVisibility(View.VISIBLE);
                contactName.setVisibility(View.VISIBLE);
                // For non-app contacts, the snippet is hidden when its first ";" segment is
                // numeric.
                if (!thiscontact.getType().equalsIgnoreCase("REG")) {
                    status.setVisibility(View.INVISIBLE);
                    String snip = "";
                    try {
                        snip = thiscontact.getSnippet().split(";")[0];
                    } catch (Exception e) {
                    }
                    if (isNumeric(snip)) {
                        snippet.setVisibility(View.GONE);
                    } else {
                        snippet.setVisibility(View.VISIBLE);
                    }

                } else {

                    status.setVisibility(View.VISIBLE);
                }
            }
            return currentView;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            Log.e("sections", "sections.type:" + viewType);
            // Only separators are pinned.
            return viewType == 1;
        }
    }

    /**
     * Loads a device contact photo in the background and writes it to the cache. onPostExecute
     * does not touch the view, so this task only refreshes the cache.
     */
    public class updatelocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
        ImageView view;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            Bitmap bitmap = null;
            view = params[0];
            String color = "1";
            String myid = "omt";
            // the view tag holds "<contact id><item><color index>"
            try {

                // If the tag has no "<item>" part, the colour index keeps its default of "1".
                color = ((String) view.getTag()).split("<item>")[1];
            } catch (Exception e) {
            }
            try {
                myid = ((String) view.getTag()).split("<item>")[0].replace("+", "").replace(";", "");
                color = ((String) view.getTag()).split("<item>")[1];
                // A non-numeric id makes parseLong throw. The catch then caches a colour circle,
                // keyed by the id text if it was read or by "omt" if not.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(myid));
                Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                // With no cursor, or no photo row, the contact's colour circle is used and cached
                // in place of a photo.
                if (cursor == null) {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    bitmap = ((BitmapDrawable) myDrawable).getBitmap();
                    saveBitmapToCache(myid, bitmap);
                } else {

                    try {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            // A photo that decodes is rounded before caching. If decoding returns
                            // null, that null is what gets cached.
                            if (data != null) {
                                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                                if (bitmap != null) {
                                    RoundedAvatarDrawable d = new RoundedAvatarDrawable(bitmap);
                                    Bitmap b = databank.getInstance().drawableToBitmap(d);
                                    bitmap = b;

                                }
                                saveBitmapToCache(myid, bitmap);
                            } else {
                                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            }
                        } else {
                            int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                            bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            saveBitmapToCache(myid, bitmap);
                        }
                    } finally {
                        // The cursor is closed on every path once it has been opened.
                        cursor.close();
                    }


                }
            } catch (Exception e) {
                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                saveBitmapToCache(myid, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * Same lookup as updatelocalphoto, but the result is also shown in the tagged view.
     */
    public class getlocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
        ImageView view;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // A bitmap 1 px wide or less counts as no photo, and the default contact image is
                // shown instead.
                if (bitmap.getWidth() > 1) {
                    try {
                        view.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        view.setImageResource(R.drawable.contact);
                    }
                } else {
                    try {
                        view.setImageResource(R.drawable.contact);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    view.setImageResource(R.drawable.contact);
                } catch (Exception e2) {
                }
            }

        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            Bitmap bitmap = null;
            view = params[0];
            String color = "1";
            String myid = "omt";
            // the view tag holds "<contact id><item><color index>"
            try {

                color = ((String) view.getTag()).split("<item>")[1];
            } catch (Exception e) {
            }
            try {
                myid = ((String) view.getTag()).split("<item>")[0].replace("+", "").replace(";", "");
                color = ((String) view.getTag()).split("<item>")[1];
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(myid));
                Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                if (cursor == null) {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    bitmap = ((BitmapDrawable) myDrawable).getBitmap();
                    saveBitmapToCache(myid, bitmap);
                } else {

                    try {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                                if (bitmap != null) {
                                    RoundedAvatarDrawable d = new RoundedAvatarDrawable(bitmap);
                                    Bitmap b = databank.getInstance().drawableToBitmap(d);
                                    bitmap = b;

                                }
                                saveBitmapToCache(myid, bitmap);
                            } else {
                                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            }
                        } else {
                            int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                            bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            saveBitmapToCache(myid, bitmap);
                        }
                    } finally {
                        cursor.close();
                    }


                }
            } catch (Exception e) {
                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                saveBitmapToCache(myid, bitmap);
            }
            return bitmap;
        }
    }

}
