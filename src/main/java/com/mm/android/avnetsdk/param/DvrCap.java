/*
 * Answers capability questions for an int device type from fixed switch tables: alarm input and
 * output counts and two yes/no abilities, with nothing read from the device.
 */
package com.mm.android.avnetsdk.param;

public class DvrCap {

	/**
	 * Returns 4 for types 2, 4 and 12, 16 for types 7 and 11, and 8 for every other value,
	 * including unknown or negative ones.
	 */
	public static int alarminputCount(int deviceType, byte[] serial) {
		int inputCount = 8;
		switch (deviceType) {
		case 2:
			inputCount = 4;
			break;
		case 4:
		case 12:
			inputCount = 4;
			break;
		case 7:
			inputCount = 16;
			break;
		case 11:
			inputCount = 16;
			break;
		default:
			inputCount = 8;
			break;

		}

		return inputCount;
	}

	/**
	 * Returns 2 only for type 12, otherwise 3.
	 */
	public static int alarmoutputCount(int deviceType, byte[] serial) {
		int outputCount = 3;
		switch (deviceType) {
		case 12:
			outputCount = 2;
			break;
		default:
			outputCount = 3;
			break;
		}
		return outputCount;
	}

	/**
	 * True only for types 8 to 12; the explicit false cases give the same result as default.
	 */
	public static boolean transability(int deviceType) {
		boolean bret = false;
		switch (deviceType) {
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			bret = true;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 13:
			bret = false;
			break;
		default:
			bret = false;
			break;
		}
		return bret;
	}

	/**
	 * Same as transability except that type 13 also returns true.
	 */
	public static boolean talkability(int deviceType) {
		boolean bret = false;
		switch (deviceType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			bret = false;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			bret = true;
			break;
		default:
			bret = false;
			break;
		}
		return bret;
	}
}
