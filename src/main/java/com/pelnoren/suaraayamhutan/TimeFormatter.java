package com.pelnoren.suaraayamhutan;

/**
 * Formats a position or duration for the player controls.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15".
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int secondsOfMinute = seconds % 60;
		return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
	}
}
