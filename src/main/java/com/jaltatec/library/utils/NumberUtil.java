package com.jaltatec.library.utils;

/**
 * Digits of a number given as a string, such as "70.5", rounded to a whole number first, so the
 * digits of one number show one whole number: getBit100 of "149.9" gives 1, getBit10 gives 5, and
 * 0 where the number has none.
 */
public class NumberUtil {

	public static int getBit10000(String number) {
		return getBit(number, 10000);
	}

	public static int getBit1000(String number) {
		return getBit(number, 1000);
	}

	public static int getBit100(String number) {
		return getBit(number, 100);
	}

	public static int getBit10(String number) {
		return getBit(number, 10);
	}

	public static int getBit1(String number) {
		return getBit(number, 1);
	}

	/**
	 * The ones digit after rounding to a whole number: "177.8" gives 8.
	 */
	public static int getBit1Rounded(String number) {
		return getBit1(number);
	}

	private static int getBit(String number, long place) {
		return (int) (Math.round(Double.parseDouble(number)) / place % 10);
	}
}
