package com.jaltatec.sportsapk.util;

import com.jaltatec.library.utils.UnitConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Formula {

	private static final double delta = 0.001d;
	
	private static double calculateDistance(int step, String stride) {
		double dStride = Double.parseDouble(stride);
		// Stride is in cm: steps x cm / 100 gives metres, and / 1000 gives km. For example, 10000
		// steps x 50 cm = 5 km.
		return step * dStride / 100.0d / 1000.0d;
	}

	public static int getDistanceMetreOrYard(int step, String stride, int unit) {
		double km = calculateDistance(step, stride);
		if (Constants.UNIT_IMPERAL == unit) {
			// The value is converted while still in km, and the x1000 below scales it, so metric
			// results come out in metres.
			km = UnitConverter.metre2Yard(km);
		}
		// The cast truncates, so 1.2345 km gives 1234.
		return (int) (1000.0 * km);
	}

	public static double getDistanceKmOrMi(int step, String stride, int unit) {
		double distance = calculateDistance(step, stride);
		if (Constants.UNIT_IMPERAL == unit) {
			distance *= Constants.KM_TO_MILE;
		}
		return distance;
	}
	
	
	/**
	 * get correct stride according  to unit. If unit is inches then convert stride into cm
	 * @param stride
	 * @param unit
	 * @return
	 */
	public static String convertStrideIfNeeded(String stride, int unit){
		String s = stride;
		if (Constants.UNIT_IMPERAL == unit) {
			s = "" + (int)UnitConverter.inchToCmDouble(stride);
		}
		return s;
	}
	
	public static double getCalories(int step, String weight, String height) {
		double dWeight = Double.parseDouble(weight);
		double dHeight = Double.parseDouble(height);
		// kcal = steps x height(cm) x weight(kg) x 6.07e-6. For example, 10000 x 180 x 70 x 6.07 /
		// 1e6 = 764.82.
		return 1.0 * step * dHeight * dWeight * 6.07d / 1000000d;
	}

	public static double getMinute(int second) {
		return second/60.0d;
	}

	/**
	 * 
	 * @param totalDistance  unit of distance is km
	 * @param second
	 * @return 
	 */
	public static double getSpeed(double totalDistance, int second) {
		if (second == 0) {
			return 0;
		}
		// Seconds are turned into hours, so 5 km in 1800 s gives 10 km/h.
		return totalDistance/ (second/3600.0);
	}

	/**
	 * 
	 * @param step
	 * @param stride
	 * @param unit
	 * @param second
	 * @return  speed km/h or mi/h depending on unit
	 */
	public static double getSpeed(int step,  String stride, int unit, int second) {
		if (second == 0) {
			return 0;
		}

		return getDistanceKmOrMi(step, stride, unit) / second * 3600.0;
	}
	
	
	/**
	 * get percentage
	 * 
	 * @param second       pedometer's output. Unit: second
	 * @param step
	 * @param stride
	 * @param weight
	 * @param targetMinute target minute in string format. Unit: minute
	 * @param targetStep
	 * @param targetKcal
	 * @param targetKm
	 * @param height
	 * @return
	 */
	public static double getTargetPercent(int second, int step,  String stride, String weight, String targetMinute, String targetStep, String targetKcal, String targetKm, String height) {
		// convert pedometer's data to double
		double kcal = getCalories(step, weight, height);
		double km  = calculateDistance(step, stride);

		double percentMinute = 0, percentStep = 0, percentKcal = 0, percentKm = 0;
		int count = 0;

		double dTargetMinute = parseTarget(targetMinute);
		double dTargetStep = parseTarget(targetStep);
		double dTargetKcal = parseTarget(targetKcal);
		double dTargetKm = parseTarget(targetKm);

		// Targets at or below 0.001, including unparsable ones read as 0, are skipped. They
		// neither add to the sum nor raise count.
		if (dTargetMinute > delta) {
			percentMinute = second / dTargetMinute /60;
			count++;
		}
		
		if (dTargetKcal > delta) {
			percentKcal = kcal / dTargetKcal;
			count++;
		}
		
		if (dTargetKm > delta) {
			percentKm = km / dTargetKm;
			count++;
		}
		
		if (dTargetStep > delta) {
			percentStep = 1.0 * step / dTargetStep;
			count++;
		}
		
		if (count == 0) {
			return 0.0;
		}
		
		// Each ratio is capped at 1 before averaging, and skipped targets add 0. For example,
		// minutes at 50% and steps at 150% give (0.5 + 1) / 2 = 0.75.
		return (Math.min(1, percentMinute) + Math.min(1, percentStep) + Math.min(1, percentKm)+ Math.min(1, percentKcal)) / count ;
	}

	

	/**
	 * get exact one target's percentage
	 * @param targetType
	 * @param second       pedometer's output. Unit: second
	 * @param step
	 * @param stride
	 * @param weight
	 * @param targetMinute target minute in string format. Unit: minute
	 * @param targetStep
	 * @param targetKcal
	 * @param targetKm
	 * @param height
	 * @return
	 */
	public static double getTargetPercent(int targetType, int second, int step,  String stride, String weight, String targetMinute, String targetStep, String targetKcal, String targetKm, String height) {
		
		double percent = 0.0d;
		
		switch (targetType) {
		case Constants.TARGET_MINUTE:
			double dTargetMinute = parseTarget(targetMinute);
			if (dTargetMinute != 0) {
				percent = second / dTargetMinute /60.0;
			}
			break;
			
		case Constants.TARGET_PACE:	
			double dTargetStep = parseTarget(targetStep);
			if (dTargetStep != 0) {
				// For TARGET_PACE the target is a step count.
				percent = step / dTargetStep ;
			}
			break;

		case Constants.TARGET__DISTANCE:
			double dTargetKm = parseTarget(targetKm);
			if (dTargetKm != 0) {
				double km  = calculateDistance(step, stride);
				percent = km / dTargetKm;
			}
			break;

		case Constants.TARGET_CALORIES:		
			double dTargetKcal = parseTarget(targetKcal);
			if (dTargetKcal != 0) {
				double kcal = getCalories(step, weight, height);
				percent = kcal / dTargetKcal;
			}
			break;
		default:
			break;
		}
		
		// Only the upper bound is applied, so a negative target gives a negative percent.
		percent = Math.min(percent, 1.0d);
		return percent;
	}

	/**
	 * parse target string, 0 if it is not a number
	 */
	private static double parseTarget(String target) {
		// Any exception, including null input, gives 0, which callers treat as no target.
		double ret = 0.0;
		try {
			ret = Double.parseDouble(target);
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getTargetValue(int targetType, int unit, String kcal,
			String km, String minute, String pace) {
		int value = 0;
		
		switch (targetType) {
		case Constants.TARGET_MINUTE:
			// Integer.parseInt throws on decimals such as "2.5" and on empty text. An unknown
			// targetType returns 0.
			value = Integer.parseInt(minute);
			break;
			
		case Constants.TARGET_PACE:
			value = Integer.parseInt(pace);
			break;

		case Constants.TARGET__DISTANCE:
			value = Integer.parseInt(km);
			break;

		case Constants.TARGET_CALORIES:
			
			value = Integer.parseInt(kcal);
			break;
		default:
			break;
		}
		
		return value;
	}
	
	public static void main(String[] args) {
		List<Double> list = new ArrayList<Double>();
		for (int i = 8 ; i > - 17 ; i--) {
			list.add((double) i);
		}
		list.add(6.5d);
		
		for (int i = 0 ; i < list.size() ; i++) {
			System.out.println("list[" + i + "]=" + list.get(i));
		}
		
		for (double i = 8.0d ; i > -17.0 ; i--) {
			int index = Collections.binarySearch(list, i, null);
			System.out.println("key " + i + "  , index=" + index);
		}
	}
}
