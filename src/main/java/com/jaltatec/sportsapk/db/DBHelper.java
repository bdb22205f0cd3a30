/*
 * Opens the SQLite file "sports" at schema version 1 and, only when that file is first created,
 * runs the CREATE TABLE statement from SimpleSportsData and logs it at debug level.
 */
package com.jaltatec.sportsapk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "SportsDBHelper";
	private static final String DATABASE_FILE_NAME = "sports";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SimpleSportsData.SQL_SCHEMA);
		Log.d(TAG, SimpleSportsData.SQL_SCHEMA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade()");
	}
}
