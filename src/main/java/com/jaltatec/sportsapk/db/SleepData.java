/*
 * Describes one sleep record mapped by ORMLite: rows are keyed by the start second and carry a
 * text start time, an end second, and minutes split into wake, bad and good.
 */
package com.jaltatec.sportsapk.db;

import com.j256.ormlite.field.DatabaseField;

public class SleepData {

	/**
	 * These constants equal the columnName values in the annotations below, so queries can name
	 * those columns through them.
	 */
	public static final String COL_START_TIME = "startTime";
	public static final String COL_WAKE_MINUTE = "wakeMinute";
	public static final String COL_BAD_MINUTE = "badMinute";
	public static final String COL_GOOD_MINUTE = "goodMinute";
	
	@DatabaseField(columnName = COL_START_TIME)
	private String startTime;
	
	/**
	 * As the id, two records with the same start second map to one row; the column is also
	 * indexed.
	 */
	@DatabaseField(id = true, index=true)
	private int startSleepSecond;
	
	/**
	 * Without a columnName, ORMLite uses the field name as the column name.
	 */
	@DatabaseField
	private int endSleepSecond;
	
	@DatabaseField(columnName = COL_WAKE_MINUTE)
	private int wakeMinute;
	
	@DatabaseField(columnName = COL_BAD_MINUTE)
	private int badMinute;
	
	@DatabaseField(columnName = COL_GOOD_MINUTE)
	private int goodMinute;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getStartSleepSecond() {
		return startSleepSecond;
	}

	public void setStartSleepSecond(int startSleepSecond) {
		this.startSleepSecond = startSleepSecond;
	}

	public int getEndSleepSecond() {
		return endSleepSecond;
	}

	public void setEndSleepSecond(int endSleepSecond) {
		this.endSleepSecond = endSleepSecond;
	}

	public int getWakeMinute() {
		return wakeMinute;
	}

	public void setWakeMinute(int wakeMinute) {
		this.wakeMinute = wakeMinute;
	}

	public int getBadMinute() {
		return badMinute;
	}

	public void setBadMinute(int badMinute) {
		this.badMinute = badMinute;
	}

	public int getGoodMinute() {
		return goodMinute;
	}

	public void setGoodMinute(int goodMinute) {
		this.goodMinute = goodMinute;
	}
	
	
}
