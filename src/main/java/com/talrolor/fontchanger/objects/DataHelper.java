/*
 * Stores the font list and the fonts set per target in an SQLite database that is opened for
 * writing on construction. Fonts are keyed by their regular file name and setFonts rows by their
 * unique font column. insertFont with update and setSetFont act as upserts: when the insert
 * throws, the row with the same key is updated instead. close() shuts the helper and open()
 * reopens it, and the queries need the database open.
 */
package com.talrolor.fontchanger.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DataHelper {
	private static final String DB_NAME = "data.db";
	/**
	 * onUpgrade does nothing, so a higher version keeps the existing tables unchanged.
	 */
	private static final int DB_VERSION = 10;
	private static final String TABLE_NAME_FONTS = "fonts";
	private static final String TABLE_NAME_SETFONTS = "setFonts";
	/**
	 * The column order matches the Font constructor arguments that selectAllFonts reads by index.
	 */
	public static final String[] TABLE_COLUMNS_FONTS = { "name", "regular", "bold", "mono", "location" };
	public static final String[] TABLE_COLUMNS_SETFONTS = { "_id", "font", "setTo" };
	private SQLiteDatabase db;
	private OpenHelper oh;
	private Context context;

	
	public DataHelper(Context context) {
		this.context = context;
		oh = new OpenHelper(this.context);
		db = oh.getWritableDatabase();
	}
	public void open() {
		if (!db.isOpen()) {
			db = oh.getWritableDatabase();
		}
	}
	public void close() {
		if(db.isOpen()) {
			oh.close();
		}
	}
	/**
	 * Returns the new row id, or -1 when an existing row was updated or a plain insert failed.
	 */
	public long insertFont(Font font, boolean update) {
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS_FONTS[0], font.getName());
		values.put(TABLE_COLUMNS_FONTS[1], font.getRegularFileName());
		values.put(TABLE_COLUMNS_FONTS[2], font.getBoldFileName());
		values.put(TABLE_COLUMNS_FONTS[3], font.getMonoFileName());
		values.put(TABLE_COLUMNS_FONTS[4], font.getLocation());
		long result;
		if (update) {
			try {
				// insertOrThrow throws on a duplicate regular file name; any other error also
				// falls through to the update.
				result = db.insertOrThrow(TABLE_NAME_FONTS, null, values);
			} catch (Exception e) {
				result = -1;
				// String.valueOf turns a null file name into the text "null", which matches no
				// stored key.
				db.update(TABLE_NAME_FONTS, values, TABLE_COLUMNS_FONTS[1] + " = ?", new String[] { String.valueOf(font.getRegularFileName()) });
			}
		} else {
			// Without update, a duplicate key leaves the stored row as it was and returns -1.
			result = db.insert(TABLE_NAME_FONTS, null, values);
		}
		return result;
	}
	
	/**
	 * Appends to the caller's list without clearing it, in ascending name order.
	 */
	public void selectAllFonts(List<Font> fonts) {
		Cursor cursor = db.query(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS, null, null, null, null, TABLE_COLUMNS_FONTS[0] + " ASC");
		if(cursor.moveToFirst()) {
			do {
				Font font = new Font(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
				fonts.add(font);
			} while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public void deleteFont(Font font) {
		db.delete(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS[1] + " = ?", new String[] { String.valueOf(font.getRegularFileName()) });
	}
	
	public void deleteAllFonts() {
		db.delete(TABLE_NAME_FONTS, null, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getSetFonts() {
		return db.query(TABLE_NAME_SETFONTS, TABLE_COLUMNS_SETFONTS, null, null, null, null, TABLE_COLUMNS_SETFONTS[1] + " ASC");
	}

	public void setSetFont(String font, String setTo) {
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS_SETFONTS[1], font);
		values.put(TABLE_COLUMNS_SETFONTS[2], setTo);
		try {
			db.insertOrThrow(TABLE_NAME_SETFONTS, null, values);
		} catch (Exception e) {
			// The font column is UNIQUE, so a second set for the same font updates its target
			// instead.
			db.update(TABLE_NAME_SETFONTS, values, TABLE_COLUMNS_SETFONTS[1] + " = ?", new String[] { String.valueOf(font) });
		}
	}

	public void deleteSetFont(String font) {
		db.delete(TABLE_NAME_SETFONTS, TABLE_COLUMNS_SETFONTS[1] + " = ?", new String[] { String.valueOf(font) });
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// regular is the primary key that deleteFont and the upsert in insertFont look up.
			db.execSQL("CREATE TABLE " + TABLE_NAME_FONTS + "(" + TABLE_COLUMNS_FONTS[0] + " TEXT, " + TABLE_COLUMNS_FONTS[1] + " TEXT PRIMARY KEY, " + TABLE_COLUMNS_FONTS[2] + " TEXT, " + TABLE_COLUMNS_FONTS[3] + " TEXT, " + TABLE_COLUMNS_FONTS[4] + " TEXT);");
			db.execSQL("CREATE TABLE " + TABLE_NAME_SETFONTS + "(" + TABLE_COLUMNS_SETFONTS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_COLUMNS_SETFONTS[1] + " TEXT NOT NULL UNIQUE, " + TABLE_COLUMNS_SETFONTS[2] + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
}
