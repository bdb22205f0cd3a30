/*
 * Reads and writes the daily totals table, one row per yyyy-MM-dd date holding steps, seconds and
 * a last-modify stamp. Most public methods take a database from the shared DBHelper, run one query
 * or write, then close it, so no cursor or connection outlives a call. Reads return column-major
 * Object[3][n] arrays, a map keyed by date, or a two-int array for a single date. Writes either
 * overwrite a day's totals or add to them, and debug helpers seed, print or clear rows.
 */
package com.jaltatec.sportsapk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jaltatec.sportsapk.util.DateUtil;
import com.jaltatec.sportsapk.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class SimpleSportsDAO {
	private static final String TAG = SimpleSportsDAO.class.getSimpleName();
	/**
	 * Shared by every method here; each query or write gets its database from it and closes that
	 * database before returning, and close() shuts the helper itself.
	 */
	private final DBHelper dbHelper;

	/**
	 * 创建构造 SimpleSportsDAO 实例.<br/>
	 *
	 * @param dbHelper
	 */
	public SimpleSportsDAO(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * 功能：关闭资源.
	 */
	public void close() {
		dbHelper.close();
	}

	// query
	/**
	 * <pre>
	 * 功能:取所有的数据.
	 * 格式:.
	 * 	[0][0]为日期,[0][1]为日期,...
	 * 	[1][0]为步数,[1][1]为步数,...
	 * 	[2][0]为秒数,[2][1]为秒数,...
	 *
	 * @return
	 *            返回的数据格式 ,[0][0]为日期,[0][1]为日期,... ,[1][0]为步数,[1][1]为步数,...,[2][0]为秒数,[2][1]为秒数,...
	 * </pre>
	 */
	public Object[][] getAllData() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String[] columns = { SimpleSportsData.COL_DATE,
				SimpleSportsData.COL_TOTAL_STEP,
				SimpleSportsData.COL_TOTAL_SECOND };

		// order by
		String orderBy = SimpleSportsData.COL_DATE;

		// Ordering by the DATE text gives calendar order as long as dates are stored as
		// yyyy-MM-dd, because that format compares character by character in date order.
		Cursor cursor = db.query(SimpleSportsData.TABLE_NAME, columns, null,
				null, null, null, orderBy);

		// data
		Object[][] ret = buildData(cursor);

		// release
		cursor.close();
		// Closing here means the next call reopens the database through the helper.
		db.close();

		return ret;
	}

	/**
	 * 取某段时间内的数据.返回的格式为。[0][0]为日期。[0][1]为日期。。。[1][0]为步数。[1][1]为步数。。。。
	 *
	 * @param sinceDate
	 *            开始日期，格式：yyyy-MM-dd
	 * @param endDate
	 *            截至日期，格式：yyyy-MM-dd
	 * @return
	 */
	public Object[][] getData(String sinceDate, String endDate) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { SimpleSportsData.COL_DATE,
				SimpleSportsData.COL_TOTAL_STEP,
				SimpleSportsData.COL_TOTAL_SECOND };
		// order by
		String orderBy = SimpleSportsData.COL_DATE;

		// where date>=? and date<=?
		String selection = SimpleSportsData.COL_DATE + ">=? and "
				+ SimpleSportsData.COL_DATE + "<=?";
		// Both bounds are inclusive and compared as text, so a range whose two ends are the same
		// date returns just that day's row if it exists.
		String[] selectionArgs = { sinceDate, endDate };

		Cursor cursor = db.query(SimpleSportsData.TABLE_NAME, columns,
				selection, selectionArgs, null, null, orderBy);
		// data

		Object[][] ret = buildData(cursor);

		// release
		cursor.close();
		db.close();
		return ret;
	}

	/**
	 * Lays rows out column-major: cursor row k becomes ret[0][k] date, ret[1][k] steps and
	 * ret[2][k] seconds, the last two boxed as Integer. The width comes from getCount, so an empty
	 * result gives three zero-length rows rather than null.
	 */
	private Object[][] buildData(Cursor cursor) {
		int totalCount = cursor.getCount();
		Object[][] ret = new Object[3][totalCount];

		int index = 0;
		while (cursor.moveToNext()) {
			int step = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_STEP));
			String date = cursor.getString(cursor
					.getColumnIndex(SimpleSportsData.COL_DATE));
			int seconds = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_SECOND));

			Log.d(TAG, "dataSet(" + date + "," + step + ")");
			ret[0][index] = date;
			ret[1][index] = step;
			ret[2][index] = seconds;
			index++;
		}
		return ret;
	}

	/**
	 * 取某段时间内的数据.返回的格式为:[date][date,step,seconds].
	 *
	 * @param sinceDate
	 *            开始日期，格式：yyyy-MM-dd
	 * @param endDate
	 *            截至日期，格式：yyyy-MM-dd
	 * @return
	 */
	public HashMap<String, Object[]> getDataMap(String sinceDate, String endDate) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { SimpleSportsData.COL_DATE,
				SimpleSportsData.COL_TOTAL_STEP,
				SimpleSportsData.COL_TOTAL_SECOND };

		// order by
		String orderBy = SimpleSportsData.COL_DATE;

		// where date>=? and date<=?
		String selection = SimpleSportsData.COL_DATE + ">=? and "
				+ SimpleSportsData.COL_DATE + "<=?";
		String[] selectionArgs = { sinceDate, endDate };

		Cursor cursor = db.query(SimpleSportsData.TABLE_NAME, columns,
				selection, selectionArgs, null, null, orderBy);

		// data
		HashMap<String, Object[]> ret = buildDataMap(cursor);

		// release
		cursor.close();
		db.close();

		return ret;
	}

	/**
	 * Keys each row by its date and stores the same three values as one array; HashMap drops the
	 * query's date order, so callers look up by date rather than iterate expecting sorted keys.
	 */
	private HashMap<String, Object[]> buildDataMap(Cursor cursor) {
		// initial
		HashMap<String, Object[]> dataMap = new HashMap<String, Object[]>();
		while (cursor.moveToNext()) {
			// 取数据
			int step = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_STEP));
			String date = cursor.getString(cursor
					.getColumnIndex(SimpleSportsData.COL_DATE));
			int seconds = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_SECOND));

			Object[] valueArray = new Object[3];
			valueArray[0] = date;
			valueArray[1] = step;
			valueArray[2] = seconds;

			// DATE is the primary key, so no two rows share a key and put never overwrites an
			// earlier entry.
			dataMap.put(date, valueArray);
		}

		return dataMap;
	}

	/**
	 * Deletes every row of the same table as SimpleSportsData.TABLE_NAME, since the null where
	 * clause matches all rows.
	 */
	public void deleteDebugData() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("simple_sports_data", null, null);
		db.close();
	}

	/**
	 * Logs every stored row at debug level, including the last-modify stamp the other reads leave
	 * out.
	 */
	public void showDebugData() {
		// data
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { SimpleSportsData.COL_DATE,
				SimpleSportsData.COL_TOTAL_STEP,
				SimpleSportsData.COL_TOTAL_SECOND,
				SimpleSportsData.COL_LAST_MODIFY };
		String orderBy = SimpleSportsData.COL_DATE;

		Cursor cursor = db.query(SimpleSportsData.TABLE_NAME, columns, null,
				null, null, null, orderBy);

		while (cursor.moveToNext()) {
			int step = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_STEP));
			String date = cursor.getString(cursor
					.getColumnIndex(SimpleSportsData.COL_DATE));
			String modifyDate = cursor.getString(cursor
					.getColumnIndex(SimpleSportsData.COL_LAST_MODIFY));
			int seconds = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_SECOND));

			Log.d(TAG, "showDebugData::dataSet(" + date + "," + step + ","
					+ seconds + "," + modifyDate + ")");
		}
		// release
		cursor.close();
		db.close();
	}

	/**
	 * Writes the day's totals as given: when a row for the date exists, replace removes it and
	 * inserts the new values, so earlier totals are overwritten, not added to.
	 */
	public void insertOrUpdateData(String date, int second, int step) {
		Log.d(TAG, StringUtil.format(
				"insertOrUpdateData():date={0},second={1},step={2}", date,
				second, step));
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = buildContentValues(date, second, step);
		db.replace(SimpleSportsData.TABLE_NAME, null, values);

		db.close();
	}

	/**
	 * 如果没有数据，则直接插入新纪录，如果有数据，则更新秒数、步数、最后修改日期。
	 *
	 * @param date
	 *            日期，格式：yyyy-MM-dd
	 * @param second
	 *            秒数
	 * @param step
	 *            步数
	 */
	public void insertOrUpdateDataIncremental(String date, int second, int step) {
		// Tries a plain insert first; with CONFLICT_IGNORE an existing row for the date makes the
		// call return -1, which this code takes as the signal to add to that row instead.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = buildContentValues(date, second, step);

		long result = db.insertWithOnConflict(SimpleSportsData.TABLE_NAME,
				null, values, SQLiteDatabase.CONFLICT_IGNORE);
		Log.d(TAG, "saveOrUpdateData():result=" + result);
		if (result == -1) {
			// conflict, update
			String updateSql = SimpleSportsData.SQL_UPDATE;
			// Argument order follows SQL_UPDATE: seconds, steps, last-modify, date. For example a
			// stored row of 100 seconds and 200 steps, called with second 30 and step 50, ends as
			// 130 seconds and 250 steps with a fresh stamp.
			Object[] bindArgs = { second, step,
					values.get(SimpleSportsData.COL_LAST_MODIFY), date };
			db.execSQL(updateSql, bindArgs);
		}
		db.close();
	}

	/**
	 * Stamps the row with the current date-time, so every insert, replace or increment records
	 * when it last changed.
	 */
	private ContentValues buildContentValues(String date, int second, int step) {
		ContentValues values = new ContentValues();
		String lastModify = DateUtil.getCurrentDateTimeString();
		values.put(SimpleSportsData.COL_DATE, date);
		values.put(SimpleSportsData.COL_TOTAL_SECOND, second);
		values.put(SimpleSportsData.COL_TOTAL_STEP, step);
		values.put(SimpleSportsData.COL_LAST_MODIFY, lastModify);
		return values;
	}

	public void insertDebugData() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Only year, month (0 is January) and day are set, so the calendar keeps the current time
		// of day; just the date part is stored.
		Calendar cal = Calendar.getInstance();
		cal.set(2013, 0, 1);

		ContentValues values = new ContentValues();
		// One ContentValues is reused and each pass overwrites all four keys. Pass i writes day
		// 1+i with 10*i+10 for both seconds and steps, so i=3 gives day 4 and 40; dates already
		// present stay unchanged under CONFLICT_IGNORE.
		for (int i = 0; i < 10; i++) {
			cal.set(Calendar.DAY_OF_MONTH, 1 + i);
			values.put(SimpleSportsData.COL_DATE,
					DateUtil.formatDateString(cal.getTime()));
			values.put(SimpleSportsData.COL_TOTAL_SECOND, 10 * i + 10);
			values.put(SimpleSportsData.COL_TOTAL_STEP, 10 * i + 10);
			values.put(SimpleSportsData.COL_LAST_MODIFY, DateUtil
					.formatDateTimeString(Calendar.getInstance().getTime()));

			long result = db.insertWithOnConflict(
					SimpleSportsData.TABLE_NAME, null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			Log.d(TAG, "insertDebugData():result=" + result);
		}
		db.close();
	}

	/**
	 * Seeds fourteen fixed days through insertOrUpdateData, so running it again resets those days
	 * to these values rather than doubling them.
	 */
	public void insertDebugData2() {
		insertOrUpdateData("2013-08-01", 100, 100);
		insertOrUpdateData("2013-08-02", 200, 200);
		insertOrUpdateData("2013-08-03", 300, 300);
		insertOrUpdateData("2013-08-04", 400, 400);
		insertOrUpdateData("2013-08-05", 500, 500);
		insertOrUpdateData("2013-08-06", 600, 600);
		insertOrUpdateData("2013-08-07", 700, 700);
		insertOrUpdateData("2013-08-08", 800, 800);
		insertOrUpdateData("2013-08-09", 900, 900);
		insertOrUpdateData("2013-08-10", 1000, 1100);
		insertOrUpdateData("2013-08-11", 800, 1000);
		insertOrUpdateData("2013-08-12", 500, 5000);
		insertOrUpdateData("2013-08-13", 100, 180);
		insertOrUpdateData("2013-08-14", 100, 100);
	}

	/**
	 * Writes 32 consecutive days ending today, or yesterday when excludeToday is true, with random
	 * seconds in 0..7199 and steps in 0..9999, overwriting any existing rows for those days.
	 */
	public void insertDebugDataByRandom(boolean excludeToday) {
		// excludeToday=true：昨天-之前一个月
		// excludeToday=false：今天-之前一个月

		// reset
		Calendar cal = Calendar.getInstance();

		if (!excludeToday) {
			// Moving one day ahead first means the loop's leading decrement lands on today.
			cal.add(Calendar.DATE, +1);
		}

		Random r = new Random();
		// the days to insert
		for (int day = 0; day < 32; day++) {
			cal.add(Calendar.DATE, -1);

			insertOrUpdateData(DateUtil.formatDateString(cal.getTime()),
					r.nextInt(7200), r.nextInt(10000));
		}

	}

	public void insertDebugDataByRandom() {
		insertDebugDataByRandom(false);
	}

	public void insertDebugDataByRandomExcludeToday() {
		insertDebugDataByRandom(true);
	}

	// /=========================================================================================================
	// step：[0]步数。second[1]：秒数

	/**
	 * 取今天的步数和秒数，如果没有，返回0，0
	 *
	 * @return
	 */
	public int[] getTodayStepAndSecond() {
		return getStepAndSecondByDate(DateUtil.getCurrentDateString());
	}

	/**
	 * 根据日期(yyyy-MM-dd格式的日期)取得,步数和秒数，如果没有，返回0,0
	 *
	 * @param dateString
	 * @return
	 */
	public int[] getStepAndSecondByDate(String dateString) {
		// Index 0 holds steps and index 1 seconds; Java zero-fills the array, so a date with no
		// row returns {0, 0}.
		int[] ret = new int[2];
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { SimpleSportsData.COL_DATE,
				SimpleSportsData.COL_TOTAL_STEP,
				SimpleSportsData.COL_TOTAL_SECOND };

		// where
		String selection = SimpleSportsData.WHERE_PRIMARY_KEY;
		String[] selectionArgs = { dateString };

		Cursor cursor = db.query(SimpleSportsData.TABLE_NAME, columns,
				selection, selectionArgs, null, null, null);
		// data

		if (cursor.moveToFirst()) {
			ret[0] = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_STEP));
			ret[1] = cursor.getInt(cursor
					.getColumnIndex(SimpleSportsData.COL_TOTAL_SECOND));
		}
		// release
		cursor.close();
		db.close();
		return ret;
	}

}
