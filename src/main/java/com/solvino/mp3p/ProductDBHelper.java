package com.solvino.mp3p;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The playlists database: playlist(list_name) and songs(list_id, data, position), each row
 * addressed by its implicit rowid.
 */
public class ProductDBHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "mp3p.db";
	static final int DB_VERSION = 1;

	public ProductDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE playlist (list_name TEXT)");
		db.execSQL("CREATE TABLE songs (list_id INTEGER, data TEXT, position INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
