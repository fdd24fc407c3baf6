/*
 * Turns a millisecond count into the m:ss label that the time views show.
 */
package com.velrovan.preikanankiri;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** @return milliseconds as minutes and two-digit seconds, e.g. 65000 gives "1:05" */
	public static String format(int milliseconds)
	{
		// Integer division drops the milliseconds, so 65999 gives 65 seconds; minutes are never
		// turned into hours, so 3600000 gives "60:00", and Locale.US keeps the digits ASCII.
		final int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
