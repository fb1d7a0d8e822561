/*
 * Keeps the app's SQLite store of installed fonts and of which font is set to which target. The
 * constructor opens a writable database through a nested SQLiteOpenHelper, which creates both
 * tables on first use and rebuilds them on a version change. Every other method runs against that
 * shared db handle, so open() must be called again after close() before further use. Installed
 * fonts are keyed by regular file name and assignments by font name, and both insert paths fall
 * back to an update on a key conflict.
 */
package com.talrolor.fontchangerlite.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DataHelper {
	private static final String DB_NAME = "data.db";
	/**
	 * Raising this value makes onUpgrade drop and recreate both tables on existing installs, which
	 * discards all stored rows.
	 */
	private static final int DB_VERSION = 10;
	private static final String TABLE_NAME_FONTS = "fonts";
	private static final String TABLE_NAME_SETFONTS = "setFonts";
	/**
	 * Column order must match the CREATE TABLE order and the cursor indices read in
	 * selectAllFonts.
	 */
	public static final String[] TABLE_COLUMNS_FONTS = {
			"name",
			"regular",
			"bold",
			"mono",
			"location",
	};
	public static final String[] TABLE_COLUMNS_SETFONTS = {
			"_id",
			"font",
			"setTo",
	};
	private SQLiteDatabase db;
	private Context context;
	private OpenHelper openHelper;

	public DataHelper(Context context) {
		this.context = context;

		openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
	}

	public void open() {
		if (!db.isOpen()) {
			db = openHelper.getWritableDatabase();
		}
	}

	public void close() {
		if (db.isOpen()) {
			openHelper.close();
		}
	}

	/**
	 * With update true, a conflict on the regular-file primary key becomes an update of that row,
	 * and -1 is returned. With update false, insert returns the new row id, or -1 when the insert
	 * fails, and the existing row stays unchanged.
	 */
	public long insertFont(Font entry, boolean update) {
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS_FONTS[0], entry.getName());
		values.put(TABLE_COLUMNS_FONTS[1], entry.getRegularFileName());
		values.put(TABLE_COLUMNS_FONTS[2], entry.getBoldFileName());
		values.put(TABLE_COLUMNS_FONTS[3], entry.getMonoFileName());
		values.put(TABLE_COLUMNS_FONTS[4], entry.getLocation());

		long id;

		if (update) {
			try {
				id = db.insertOrThrow(TABLE_NAME_FONTS, null, values);
			} catch (Exception e) {
				id = -1;

				db.update(TABLE_NAME_FONTS, values, TABLE_COLUMNS_FONTS[1] + " = ?",
						new String[] { String.valueOf(entry.getRegularFileName()) });
			}
		} else {
			id = db.insert(TABLE_NAME_FONTS, null, values);
		}

		return id;
	}

	/**
	 * Appends every stored font, sorted by name ascending, to the caller's list without clearing
	 * the list first.
	 */
	public void selectAllFonts(List<Font> fonts) {
		Cursor cursor = db.query(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS, null, null,
				null, null, TABLE_COLUMNS_FONTS[0] + " ASC");

		if (cursor.moveToFirst()) {
			do {
				Font entry = new Font(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4));
				fonts.add(entry);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public void deleteFont(Font entry) {
		db.delete(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS[1] + " = ?",
				new String[] { String.valueOf(entry.getRegularFileName()) });
	}

	public void deleteAllFonts() {
		db.delete(TABLE_NAME_FONTS, null, null);
	}

	/**
	 * Returns an open cursor over all assignments ordered by font, and the caller must close it.
	 */
	public Cursor getSetFonts() {
		return db.query(TABLE_NAME_SETFONTS, TABLE_COLUMNS_SETFONTS, null, null,
				null, null, TABLE_COLUMNS_SETFONTS[1] + " ASC");
	}

	/**
	 * font is UNIQUE, so a second call for the same font updates its setTo instead of adding a
	 * row.
	 */
	public void setSetFont(String font, String setTo) {
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS_SETFONTS[1], font);
		values.put(TABLE_COLUMNS_SETFONTS[2], setTo);

		try {
			db.insertOrThrow(TABLE_NAME_SETFONTS, null, values);
		} catch (Exception e) {
			db.update(TABLE_NAME_SETFONTS, values, TABLE_COLUMNS_SETFONTS[1] + " = ?",
					new String[] { String.valueOf(font) });
		}
	}

	public void deleteSetFont(String font) {
		db.delete(TABLE_NAME_SETFONTS, TABLE_COLUMNS_SETFONTS[1] + " = ?",
				new String[] { String.valueOf(font) });
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Installed fonts
			db.execSQL("CREATE TABLE " + TABLE_NAME_FONTS + "(" +
					TABLE_COLUMNS_FONTS[0] + " TEXT, " +
					TABLE_COLUMNS_FONTS[1] + " TEXT PRIMARY KEY, " +
					TABLE_COLUMNS_FONTS[2] + " TEXT, " +
					TABLE_COLUMNS_FONTS[3] + " TEXT, " +
					TABLE_COLUMNS_FONTS[4] + " TEXT);");

			// Set fonts
			db.execSQL("CREATE TABLE " + TABLE_NAME_SETFONTS + "(" +
					TABLE_COLUMNS_SETFONTS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					TABLE_COLUMNS_SETFONTS[1] + " TEXT NOT NULL UNIQUE, " +
					TABLE_COLUMNS_SETFONTS[2] + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FONTS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SETFONTS + ";");
			onCreate(db);
		}
	}
}
