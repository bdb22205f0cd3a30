package com.jaltatec.library.utils;

/**
 * Conversions between metric and imperial units. Values come in as the strings the settings
 * store. "Round" rounds to one decimal place, "NoRound" keeps the full value, except for the
 * distance targets, which are whole numbers: kmToMile rounds them, mileToKmNoRound cuts the
 * fraction off.
 */
public class UnitConverter {

	private static final double KM_PER_MILE = 1.609344;
	private static final double CM_PER_INCH = 2.54;
	private static final double KG_PER_POUND = 0.45359237;
	private static final double METRE_PER_YARD = 0.9144;
	private static final int INCH_PER_FOOT = 12;

	public static int kmToMile(String km) {
		return (int) Math.round(Double.parseDouble(km) / KM_PER_MILE);
	}

	public static int mileToKmNoRound(String mile) {
		return (int) (Double.parseDouble(mile) * KM_PER_MILE);
	}

	public static double cmToInchRound(String cm) {
		return roundOneDecimal(Double.parseDouble(cm) / CM_PER_INCH);
	}

	public static double kgToPoundRound(String kg) {
		return roundOneDecimal(Double.parseDouble(kg) / KG_PER_POUND);
	}

	public static double inchToCmNoRound(String inch) {
		return inchToCmDouble(inch);
	}

	public static double poundToKgNoRound(String pound) {
		return Double.parseDouble(pound) * KG_PER_POUND;
	}

	public static double inchToCmDouble(String inch) {
		return Double.parseDouble(inch) * CM_PER_INCH;
	}

	public static double metre2Yard(double metre) {
		return metre / METRE_PER_YARD;
	}

	/**
	 * @return feet at index 0, the remaining inches at index 1
	 */
	public static int[] inchToFootInch(int inch) {
		return new int[] { inch / INCH_PER_FOOT, inch % INCH_PER_FOOT };
	}

	public static int footInchToInch(int foot, int inch) {
		return foot * INCH_PER_FOOT + inch;
	}

	private static double roundOneDecimal(double value) {
		return Math.round(value * 10) / 10.0;
	}
}
