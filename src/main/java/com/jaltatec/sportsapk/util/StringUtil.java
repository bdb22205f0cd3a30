package com.jaltatec.sportsapk.util;

/**
 * STRING UTIL
 */
public class StringUtil {

	/**
	 * Replaces each {i} in the pattern with String.valueOf(args[i]).
	 */
	public static String format(String pattern, Object... args) {
		String ret = pattern;
		for (int i = 0; i < args.length; i++) {
			ret = ret.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return ret;
	}
}
