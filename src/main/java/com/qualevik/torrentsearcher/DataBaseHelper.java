/*
 * Opens the app's SQLite file torrents.db at schema version 1 and creates the favorites table the
 * first time the database is made.
 */
package com.qualevik.torrentsearcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The favorites kept on the device. */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context) {
		super(context, "torrents.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the row key; the torrent's id, hash and name are all kept as text.
		db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY, info_id TEXT, info_hash TEXT, info_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
