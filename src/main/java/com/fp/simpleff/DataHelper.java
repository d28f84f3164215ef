/*
 * Keeps the app's settings in an SQLite database, opened once per instance through OpenHelper,
 * which creates the three tables on first open. The two settings tables hold at most one row each.
 * Their insert methods clear the table before inserting, and selectRow reads back only the first
 * row's columns, in the order the caller names them. The blacklist grows by one row per insert, is
 * read back in id order and loses rows by number.
 */
package com.fp.simpleff;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's store, SFF.db: one settings row (busy reply, location type setting), one row of the
 * three toggles (map texture, busy mode, find option) and the blacklisted numbers. Each insert
 * into settings or buttonSettings replaces the row that was there.
 */
public class DataHelper {

	private static final String DATABASE_NAME = "SFF.db";
	private static final int DATABASE_VERSION = 1;
	private static final String SETTINGS_TABLE = "settings";
	private static final String BUTTON_SETTINGS_TABLE = "buttonSettings";
	private static final String BLACKLIST_TABLE = "blacklist";

	public SQLiteDatabase db;

	public DataHelper(Context context) {
		// getWritableDatabase creates SFF.db and runs OpenHelper.onCreate the first time, so the
		// tables exist before any method below uses this one handle.
		db = new OpenHelper(context).getWritableDatabase();
	}

	public void insertSettingsBind(String busyMessage, String locationTypeSetting) {
		// Deleting first keeps the table to a single row, so selectAllSettings sees only the
		// latest pair.
		db.delete(SETTINGS_TABLE, null, null);
		SQLiteStatement insertStmt = db.compileStatement("insert into " + SETTINGS_TABLE
				+ " (busyMessage, locationTypeSetting) values (?, ?)");
		// bindString rejects null with IllegalArgumentException, so both values must be non-null;
		// by then the old row is already gone.
		insertStmt.bindString(1, busyMessage);
		insertStmt.bindString(2, locationTypeSetting);
		insertStmt.executeInsert();
		insertStmt.close();
	}

	public List<String> selectAllSettings() {
		return selectRow(SETTINGS_TABLE, new String[] { "busyMessage", "locationTypeSetting" });
	}

	public void insertButtonSettingsBind(String mapTexture, String busyMode, String findOption) {
		db.delete(BUTTON_SETTINGS_TABLE, null, null);
		SQLiteStatement insertStmt = db.compileStatement("insert into " + BUTTON_SETTINGS_TABLE
				+ " (mapTexture, busyMode, findOption) values (?, ?, ?)");
		insertStmt.bindString(1, mapTexture);
		insertStmt.bindString(2, busyMode);
		insertStmt.bindString(3, findOption);
		insertStmt.executeInsert();
		insertStmt.close();
	}

	public List<String> selectAllButtonSettings() {
		return selectRow(BUTTON_SETTINGS_TABLE, new String[] { "mapTexture", "busyMode", "findOption" });
	}

	public void insertBlacklistBind(String number) {
		SQLiteStatement insertStmt = db.compileStatement("insert into " + BLACKLIST_TABLE
				+ " (number) values (?)");
		insertStmt.bindString(1, number);
		insertStmt.executeInsert();
		insertStmt.close();
	}

	/**
	 * The blacklisted numbers in the order added, in a new list on each call.
	 */
	public List<String> selectAllBlacklist() {
		List<String> list = new ArrayList<String>();
		// Ordering by the INTEGER PRIMARY KEY keeps the numbers in the order they were added, and
		// a number inserted twice is listed twice.
		Cursor cursor = db.query(BLACKLIST_TABLE, new String[] { "number" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	public void deleteBlacklistById(String number) {
		// Removes every row holding exactly this number, duplicates included; if nothing matches,
		// nothing changes.
		db.delete(BLACKLIST_TABLE, "number = ?", new String[] { number });
	}

	// the values of the table's single row in column order, or an empty list
	private List<String> selectRow(String table, String[] columns) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.query(table, columns, null, null, null, null, null);
		// With no row the list stays empty rather than null. With a row it holds columns.length
		// strings, such as three for the button settings.
		if (cursor.moveToFirst()) {
			for (int i = 0; i < columns.length; i++) {
				list.add(cursor.getString(i));
			}
		}
		cursor.close();
		return list;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every value is stored as TEXT, so the toggles come back as the strings written, such
			// as "true".
			db.execSQL("CREATE TABLE " + SETTINGS_TABLE
					+ " (id INTEGER PRIMARY KEY, busyMessage TEXT, locationTypeSetting TEXT)");
			db.execSQL("CREATE TABLE " + BUTTON_SETTINGS_TABLE
					+ " (id INTEGER PRIMARY KEY, mapTexture TEXT, busyMode TEXT, findOption TEXT)");
			db.execSQL("CREATE TABLE " + BLACKLIST_TABLE
					+ " (id INTEGER PRIMARY KEY, number TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
