package com.quadelia.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.fakes.RoboCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's address book as the host's contacts provider answers for it: people with their
 * numbers, handed to the app through ShadowContentResolver for the three tables it queries
 * (Contacts, the phone rows of a contact, and the Data rows).
 */
public final class AddressBook {

	private final List<Object[]> people = new ArrayList<Object[]>();
	private final List<Object[]> phones = new ArrayList<Object[]>();

	public AddressBook person(int id, String name, String... numbers) {
		// Ids are kept as strings because the key match compares them with selection args, which
		// are strings. has_phone_number is 1 only when numbers were given.
		people.add(new Object[] { "" + id, name, numbers.length > 0 ? 1 : 0 });
		for (String number : numbers) {
			// Each number becomes its own phone row, under the person's id and name.
			phones.add(new Object[] { "" + id, number, name, 1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		}
		return this;
	}

	public void install(Context context) {
		// A key of -1 returns every row whatever the selection. Phone rows are filtered on
		// contact_id, column 0.
		Rows contacts = new Rows(-1, people, "_id", "display_name", "has_phone_number");
		Rows phoneRows = new Rows(0, phones, "contact_id", "data1", "display_name", "has_phone_number", "mimetype");
		// Data rows share the phone list but are never filtered.
		Rows data = new Rows(-1, phones, "contact_id", "data1", "display_name", "has_phone_number", "mimetype");
		shadowOf(context.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
		shadowOf(context.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneRows);
		shadowOf(context.getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, data);
	}

	/** Rows of one table; with a key column, a query with selection args gets the rows whose key matches. */
	private static class Rows extends RoboCursor {
		private final int key;
		private final List<Object[]> all;

		Rows(int key, List<Object[]> all, String... columns) {
			this.key = key;
			this.all = all;
			setColumnNames(Arrays.asList(columns));
			// Results are set here as well, so a cursor read without setQuery still has rows.
			setResults(all.toArray(new Object[0][]));
		}

		@Override
		public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			super.setQuery(uri, projection, selection, selectionArgs, sortOrder);
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Object[] row : all) {
				// Only the first selection arg is compared. A query without args gets every row.
				if (key < 0 || selectionArgs == null || row[key].equals(selectionArgs[0])) {
					rows.add(row);
				}
			}
			setResults(rows.toArray(new Object[0][]));
			// The resolver hands out this same cursor for every query, so it is rewound to before
			// the first row after each one.
			moveToPosition(-1);
		}
	}
}
