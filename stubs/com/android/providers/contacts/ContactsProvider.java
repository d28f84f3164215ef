package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY). One raw contact makes one contact, with the same id. It serves, over
 * SQLite:
 * - contacts/<id>: _id, display_name, has_phone_number (what the contact picker hands back);
 * - contacts/filter/<name>: the same columns, for the contacts whose name starts with name;
 * - raw_contacts: query (_id, contact_id) and insert, which makes a contact;
 * - data: query (_id, raw_contact_id, contact_id, mimetype, data1, display_name) with any
 *   selection and sort order, update, and insert of raw_contact_id, mimetype and data1, which
 *   ContentResolver.applyBatch uses too; a contact's name is its StructuredName row's data1;
 * - data/phones and data/phones/filter/<name>: the phone rows, data1 being the number;
 * - phone_lookup/<number>: _id, display_name, number of the phone rows that
 *   PhoneNumberUtils.compare matches with the number.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACT = 1;
	private static final int CONTACTS_FILTER = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int DATA = 4;
	private static final int PHONES = 5;
	private static final int PHONES_FILTER = 6;
	private static final int PHONE_LOOKUP = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The helper has no file name, so the contacts live in memory only as long as this
		// provider instance, unlike the device provider, which keeps them on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id, mimetype,"
						+ " data1, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id"
						+ " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
						+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, (SELECT display_name FROM view_data"
						+ " WHERE view_data.contact_id = raw_contacts.contact_id LIMIT 1) AS display_name,"
						+ " EXISTS (SELECT 1 FROM view_data WHERE view_data.contact_id = raw_contacts.contact_id"
						+ " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
						+ " FROM raw_contacts GROUP BY contact_id");
				db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '"
						+ Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACT:
			// Selection and sort order are ignored here and for both filter URIs, while the device
			// provider applies them.
			return db.query("view_contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() },
					null, null, null);
		case CONTACTS_FILTER:
			return db.query("view_contacts", projection, "display_name LIKE ? || '%'",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("view_phones", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES_FILTER:
			return db.query("view_phones", projection, "display_name LIKE ? || '%'",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		case PHONE_LOOKUP:
			return phoneLookup(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Cursor phoneLookup(String number, String[] projection) {
		if (projection == null) {
			projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.NUMBER };
		}
		MatrixCursor result = new MatrixCursor(projection);
		Cursor phones = db.query("view_phones", new String[] { "contact_id", "display_name", "data1" },
				null, null, null, null, null);
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(phones.getString(2), number)) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					if (projection[i].equals(ContactsContract.PhoneLookup._ID)) {
						row[i] = phones.getLong(0);
					} else if (projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME)) {
						row[i] = phones.getString(1);
					} else if (projection[i].equals(ContactsContract.PhoneLookup.NUMBER)) {
						row[i] = phones.getString(2);
					}
				}
				result.addRow(row);
			}
		}
		phones.close();
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			// The given values are ignored, so no account or other column is stored, unlike the
			// device provider, which keeps them.
			long rawContactId = db.insert("raw_contacts", "contact_id", new ContentValues());
			ContentValues contact = new ContentValues();
			contact.put("contact_id", rawContactId);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(rawContactId) });
			return ContentUris.withAppendedId(uri, rawContactId);
		case DATA:
			return ContentUris.withAppendedId(uri, db.insert("data", null, values));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.update("data", values, "_id IN (SELECT _id FROM view_data" + (selection == null ? "" : " WHERE "
				+ selection) + ")", selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws here, while the device provider deletes contacts, raw contacts and
		// data rows.
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; the device provider returns the MIME type for each URI.
		return null;
	}
}
