package com.welvono.CGMServer.Utils;

import java.time.LocalDateTime;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The clock requests pass the time as OLE Automation dates.
 */
public class OleDateTest
{
	@Test
	public void CountsDaysFromTheEndOf1899AndTheTimeOfDayAsAFraction()
	{
		// 45000 days after 1899-12-30 is 2023-03-15, and .75 of a day is 18:00.
		assertEquals(LocalDateTime.of(2023, 3, 15, 18, 0), new OleDate(45000.75).GetDateTime());
		assertEquals(45000.75, new OleDate(LocalDateTime.of(2023, 3, 15, 18, 0)).toDouble(), 1e-9);
		// before the epoch the fraction still counts forward from midnight
		assertEquals(LocalDateTime.of(1899, 12, 29, 6, 0), new OleDate(-1.25).GetDateTime());
		assertEquals(-1.25, new OleDate(LocalDateTime.of(1899, 12, 29, 6, 0)).toDouble(), 1e-9);
	}
}
