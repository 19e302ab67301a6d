/*
 * Turns a millisecond count into minutes and two-digit seconds, dropping the part below a second
 * and treating negative input as 0; for example 65000 ms is 65 s, shown as "1:05".
 */
package com.dj.soda.populer;

import java.util.Locale;

/** Track times as the screens show them. */
public class TimeFormat {

	/** "m:ss" for a time in ms (minutes are not capped: 75 minutes give "75:00"). */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
