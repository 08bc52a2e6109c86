package com.welvono.CGMServer.Utils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * OLE Automation date: days since 1899-12-30, the fraction the time of day. Before that day the
 * whole part counts back and the fraction still counts forward from midnight.
 */
public class OleDate extends TDateTime
{
	private static final LocalDateTime Epoch = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final long DayMillis = 24L * 60 * 60 * 1000;

	public OleDate(double Value)
	{
		// (long)Value truncates toward zero, and the fraction's size always counts forward, so
		// -1.25 gives 1899-12-29 06:00.
		super(Epoch.plusDays((long)Value).plus(Math.round(Math.abs(Value - (long)Value) * DayMillis), ChronoUnit.MILLIS));
	}

	public OleDate(LocalDateTime Value)
	{
		super(Value);
	}

	public double toDouble()
	{
		// Negative before the epoch; ChronoUnit throws on a span too large for a long.
		long Millis = ChronoUnit.MILLIS.between(Epoch, DateTime);
		long Days = Math.floorDiv(Millis, DayMillis);
		double TimeOfDay = (double)Math.floorMod(Millis, DayMillis) / DayMillis;
		// Inverse of the constructor: 1899-12-29 06:00 is -18 h, so Days -1, TimeOfDay 0.25,
		// result -1.25.
		return Days >= 0 ? Days + TimeOfDay : Days - TimeOfDay;
	}
}
