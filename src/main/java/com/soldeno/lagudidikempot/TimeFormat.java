package com.soldeno.lagudidikempot;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * @return "m:ss" (for example 0 gives "0:00", 75000 gives "1:15"), or "h:mm:ss" from one hour
	 * on. Negative times count as 0.
	 */
	public static String format(int milliseconds)
	{
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
