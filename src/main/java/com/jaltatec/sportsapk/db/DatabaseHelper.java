/*
 * Opens an ORMLite-managed SQLite database and creates the SleepData table when the database file
 * is first built. Callers then reach that table through one cached runtime-exception DAO. The
 * version stays at 1, so onUpgrade is not reached for this file yet, and when it runs it only logs
 * and changes no schema.
 */
package com.jaltatec.sportsapk.db;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * Opens the ORMLite "sleep" database, holding the SleepData table. Obtained through
 * OpenHelperManager.getHelper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "SleepDatabaseHelper";
	private static final String DATABASE_FILE_NAME = "sleep";
	private static final int DATABASE_VERSION = 1;

	private RuntimeExceptionDao<SleepData, Integer> sleepDataDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SleepData.class);
		} catch (SQLException e) {
			// onCreate cannot declare the checked SQLException, so a failed table creation is
			// rethrown unchecked and propagates out of the open instead of being swallowed.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade()");
	}

	/**
	 * Created on first use and then kept.
	 */
	public RuntimeExceptionDao<SleepData, Integer> getSleepDataDao() {
		if (sleepDataDao == null) {
			sleepDataDao = getRuntimeExceptionDao(SleepData.class);
		}
		return sleepDataDao;
	}
}
