package com.jaltatec.sportsapk.util;

import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DATE UTIL
 * 
 */
public class DateUtil {
	private static final String TAG = "DateUtil";
	public static final String PATTERN_DATE = "yyyy-MM-dd";
	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_SEPERATOR = " : ";

	/**
	 * get date range of today
	 * 
	 * @return
	 */
	public static String[] getTodayRange() {
		String ret[] = new String[2];
		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// clear() resets the milliseconds as well. Without it, the current milliseconds would
		// carry into the midnight value.
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATETIME);
		ret[0] = sdf.format(cal.getTime());

		// Using add() handles month and year rollover. The result is the midnight of today and of
		// tomorrow, as strings.
		cal2.add(Calendar.DAY_OF_MONTH, 1);
		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);
		cal2.clear();
		cal2.set(year2, month2, day2, 0, 0, 0);
		ret[1] = sdf.format(cal2.getTime());
		return ret;
	}

	/**
	 * format date string
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
		return sdf.format(date);
	}

	/**
	 * format datetime string
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateTimeString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATETIME);
		return sdf.format(date);
	}

	public static String formatTimeFromSecond(int totalSecond) {
		// Hours are not capped at 24: 3725 gives "01 : 02 : 05", and 90000 gives "25 : 00 : 00".
		String hour = String.format("%1$02d", totalSecond / 3600);
		String minute = String.format("%1$02d", totalSecond % 3600 / 60);
		String second = String.format("%1$02d", totalSecond % 3600 % 60);

		return hour + TIME_SEPERATOR + minute + TIME_SEPERATOR + second;
	}

	public static int getSecondFromTimeString(String timeString) {
		// The input must have the three parts written by formatTimeFromSecond. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String[] arr = timeString.split(TIME_SEPERATOR);
		int hour = Integer.parseInt(arr[0].trim());
		int minute = Integer.parseInt(arr[1].trim());
		int second = Integer.parseInt(arr[2].trim());
		return hour * 3600 + minute * 60 + second;
	}

	public static String getCurrentDateTimeString() {
		return formatDateTimeString(Calendar.getInstance().getTime());
	}

	public static String getCurrentDateString() {
		return formatDateString(Calendar.getInstance().getTime());
	}

	public static Date getCurrentDate() {
		return Calendar.getInstance().getTime();
	}

	/**
	 * Counts seconds from local midnight at the start of 2000, so the value depends on the device
	 * time zone.
	 */
	public static long getCurrentSecondOverY2k() {
		long millisCurr = Calendar.getInstance().getTimeInMillis();
		long millisY2k = getMillisOfY2k();
		return (millisCurr - millisY2k) / 1000;
	}

	private static long getMillisOfY2k() {
		Calendar cal = Calendar.getInstance();
		cal.clear();

		// 2000-01-01 12:00:00 AM
		cal.set(2000, 0, 1, 0, 0, 0);
		return cal.getTimeInMillis();
	}

	public static Date getDateFromSecondOverY2k(long second) {
		// The 1000L keeps the product in long. With int, it would overflow after 2^31 ms, which is
		// about 24.8 days.
		long millisDate = getMillisOfY2k() + 1000L * second;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(millisDate);
		return cal.getTime();
	}

	public static String getDateStringFromSecondOverY2k(long second) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
		return sdf.format(getDateFromSecondOverY2k(second));
	}

	public static String getDateTimeStringFromSecondOverY2k(long second) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATETIME);
		return sdf.format(getDateFromSecondOverY2k(second));
	}

	/**
	 * Returns null, after logging, when the text does not match yyyy-MM-dd.
	 */
	public static Date parse(String date) {
		Date ret = null;
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
		try {
			ret = sdf.parse(date);
		} catch (ParseException e) {
			Log.e(TAG, "parse()", e);
		}
		return ret;
	}

	/**
	 * add amount days
	 * 
	 * @param date
	 *            date to convert
	 * @param amount
	 *            amount date interval number
	 * @return new Date plus amount days
	 */
	public static Date addDay(Date date, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, amount);
		return cal.getTime();
	}

	/**
	 * add amount days
	 * 
	 * @param date
	 *            date String delimitted by "-"
	 * @param amount
	 *            amount date interval number
	 * @return new format date String
	 */
	public static String addDay(String date, int amount) {
		String s = null;
		if (date == null) {
			s = null;
		} else {
			Date aDate = parse(date);
			s = formatDateString(addDay(aDate, amount));
		}
		return s;
	}

	public static String addOneDay(String date) {
		return addDay(date, 1);
	}

	/**
	 * subtract number of days
	 * 
	 * @param dataDate
	 *            first date to compare
	 * @param startDate
	 *            start date
	 * @return number of days
	 */
	public static int subtractDay(Date dataDate, Date startDate) {
		Calendar cal = Calendar.getInstance();

		cal.setTime(dataDate);
		long ms1 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);

		cal.clear();
		cal.setTime(startDate);
		long ms2 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);

		// Daylight saving offsets are added, so a 23 or 25 hour day counts as one. Integer
		// division truncates toward zero, so 36 hours gives 1 and -36 hours gives -1.
		return (int) ((ms1 - ms2) / (1000 * 60 * 60 * 24));
	}

	public static int subtractDay(String dataDate, Date startDate)
			throws ParseException {
		Date date = parse(dataDate);
		return subtractDay(date, startDate);
	}

	public static int subtractDay(String strDate1, String strDate2) {
		Date date1 = parse(strDate1);
		Date date2 = parse(strDate2);
		return subtractDay(date1, date2);
	}

	public static Date getStartDate(Date givingDate) {
		// The end is the midnight after givingDate and the start is 8 days before it. A givingDate
		// on day D covers D-7 00:00 up to D+1 00:00.
		Date startDate = subtractDay(getEndDate(givingDate), 8);
		return startDate;
	}

	/**
	 * Set to 00:00:00 and add one day for endDate
	 * 
	 * @param givingDate
	 * @return
	 */
	public static Date getEndDate(Date givingDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(givingDate);
		setTimeZero(cal);
		return addDay(cal.getTime(), 1);
	}

	/**
	 * Set hour, minute and second to zero
	 * 
	 * @param cal
	 */
	private static void setTimeZero(Calendar cal) {
		// Milliseconds are not reset, so the result keeps the milliseconds of the input.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
	}

	/**
	 * subtract number of days
	 * 
	 * @param date
	 *            date to convert
	 * @param amount
	 *            amount date interval number
	 * @return new Date subtract amount day
	 */
	public static Date subtractDay(Date date, int amount) {
		return addDay(date, -amount);
	}

	public static void main(String[] args) {
		System.out.println(DateUtil
				.getDateStringFromSecondOverY2k((int) Math.pow(2, 31)));
	}

	public static String getDateStringFromMillis(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		String selectDate = formatDateString(cal.getTime());

		return selectDate;
	}

	public static String getSelectedDateFromCalendarActivity(Intent data) {
		// Falls back to the current time when the intent has no "selectedDate" extra.
		long ms = data.getLongExtra("selectedDate", Calendar.getInstance()
				.getTimeInMillis());
		return DateUtil.getDateStringFromMillis(ms);
	}
}
