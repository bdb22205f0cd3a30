/*
 * Holds the table name, column names and SQL text for the daily totals table: a TEXT date key,
 * integer step and second totals, and a text last-modify stamp.
 */
package com.jaltatec.sportsapk.db;

public class SimpleSportsData {
	// table info
	public static final String COMMA = ",";
	public static final String TABLE_NAME = "simple_sports_data";
	/**
	 * Takes one bound date argument and matches at most one row, because DATE is the primary key.
	 */
	public static final String WHERE_PRIMARY_KEY = "DATE=?";

	// columns

	/** 日期。yyyy-MM-dd */
	public static final String COL_DATE = "DATE";
	/** 当天的总步数 */
	public static final String COL_TOTAL_STEP = "TOTAL_STEP";
	/** 当天的总秒数 */
	public static final String COL_TOTAL_SECOND = "TOTAL_SECOND";
	/** 最后修改时间 */
	public static final String COL_LAST_MODIFY = "LAST_MODIFY";

	/**
	 * Making DATE the primary key is what lets the DAO's replace and ignore-then-update writes
	 * treat a second write for the same date as a conflict.
	 */
	public static final String SQL_SCHEMA = "CREATE TABLE "
			+ TABLE_NAME
			+ "("
			+ COL_DATE + " TEXT PRIMARY KEY" + COMMA
			+ COL_TOTAL_STEP + " INT" + COMMA
			+ COL_TOTAL_SECOND + " INT" + COMMA
			+ COL_LAST_MODIFY + " TEXT" + ")";

	/**
	 * 参数顺序。(date,total_step,total_second,last_modify)
	 */
	public static final String SQL_INSERT = "insert into "
			+ TABLE_NAME
			+ "("
			+ COL_DATE + COMMA
			+ COL_TOTAL_STEP + COMMA
			+ COL_TOTAL_SECOND + COMMA
			+ COL_LAST_MODIFY + ") values(?,?,?,?)";

	/**
	 * 数据累加.参数顺序。(total_second,total_step,last_modify,date)
	 */
	public static final String SQL_UPDATE = "update "
			+ TABLE_NAME
			+ " set "
			+ COL_TOTAL_SECOND
			+ "="
			+ COL_TOTAL_SECOND
			+ "+? "
			+ COMMA
			+ COL_TOTAL_STEP
			+ "="
			+ COL_TOTAL_STEP
			+ "+? "
			+ COMMA
			+ " "
			+ COL_LAST_MODIFY
			+ "=? "
			+ "where "
			+ COL_DATE + "=?";

	/**
	 * Prints the schema statement to standard output.
	 */
	public static void main(String[] args) {
		System.out.println("schema_sql===" + SQL_SCHEMA);
	}

}
