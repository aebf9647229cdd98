/*
 * Turns a count of seconds into unit-word text for the screens, using fixed-length calendar units.
 */
package com.garsalor.tc;

/**
 * Helpers shared by the screens.
 */
public class Utils
{
	private static final int MINUTE = 60;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;
	private static final int WEEK = 7 * DAY;
	/**
	 * With these sizes, 365 days make exactly 1 year rather than 12 months and 5 days.
	 */
	private static final int MONTH = 30 * DAY;
	private static final int YEAR = 365 * DAY;

	/**
	 * The time as text in the unit words given, largest unit first, e.g. "1h 2m 3s". Units
	 * that are zero are left out; 0 gives "0" and the seconds word. A year counts 365 days and a
	 * month 30 days.
	 */
	public static String secondToTime(int time, String years, String months, String weeks, String days,
			String hours, String minutes, String seconds)
	{
		int[] sizes = { YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, 1 };
		String[] words = { years, months, weeks, days, hours, minutes, seconds };
		StringBuilder text = new StringBuilder();
		int rest = time;
		for (int i = 0; i < sizes.length; i++)
		{
			// This is a greedy split from the largest unit down: 3725 gives 1 hour with 125 left,
			// then 2 minutes with 5 left, then 5 seconds.
			int count = rest / sizes[i];
			rest = rest % sizes[i];
			if (count != 0)
			{
				if (text.length() > 0)
				{
					text.append(' ');
				}
				text.append(count).append(words[i]);
			}
		}
		if (text.length() == 0)
		{
			// Reached only when every count was 0, as for an input of 0.
			text.append(0).append(seconds);
		}
		return text.toString();
	}
}
