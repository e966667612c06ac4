/*
 * Creates the FastCharger table the first time fastcharger.db, at version 1, is opened. ID is an
 * INTEGER PRIMARY KEY, so SQLite gives rising ids to rows inserted without one, and readers order
 * by ID to find the newest charge.
 */
package com.soldevik.fastcharger.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds one FastCharger row per charge. The percentages are stored
 * as text, e.g. "85.0"; the times in milliseconds.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "fastcharger.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE FastCharger (ID INTEGER PRIMARY KEY, ST_TIME INTEGER, END_TIME INTEGER, "
				+ "ST_PRECENTAGE TEXT, END_PRECENTAGE TEXT, START_DATE TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
