package ru.gartavio.jasmin;

public class utilities
{
	/** Minutes and seconds, zero-padded: "01:05" for 65. */
	public static String toMMSSTimeString(int seconds)
	{
		return String.format("%02d:%02d", seconds/60, seconds%60);
	}
}
