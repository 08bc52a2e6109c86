package com.welvono.CGMServer.Utils;

import java.time.LocalDateTime;

/**
 * A date and time of day with no time zone, as the holter's clock keeps it.
 */
public class TDateTime
{
	protected final LocalDateTime DateTime;

	public TDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second, int Millisecond)
	{
		// Milliseconds become nanoseconds; 0 to 999 is accepted, and out-of-range fields throw
		// DateTimeException.
		this(LocalDateTime.of(Year, Month, Day, Hour, Minute, Second, Millisecond * 1000000));
	}

	protected TDateTime(LocalDateTime pDateTime)
	{
		DateTime = pDateTime;
	}

	/**
	 * The full year, e.g. 2026.
	 */
	public int getYear()
	{
		return DateTime.getYear();
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth()
	{
		return DateTime.getMonthValue();
	}

	/**
	 * Day of the month, 1 to 31.
	 */
	public int getDate()
	{
		return DateTime.getDayOfMonth();
	}

	public int getHours()
	{
		return DateTime.getHour();
	}

	public int getMinutes()
	{
		return DateTime.getMinute();
	}

	public int getSeconds()
	{
		return DateTime.getSecond();
	}

	/**
	 * Returns the held value itself; LocalDateTime is immutable.
	 */
	public LocalDateTime GetDateTime()
	{
		return DateTime;
	}
}
