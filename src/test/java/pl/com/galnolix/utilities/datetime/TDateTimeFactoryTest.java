/*
 * Exercises TDateTimeFactory and the IDateTime and ITimeInterval objects it builds. It covers
 * parsing in several forms, strict rejection of impossible dates and times, day differences across
 * year ends, and time intervals that wrap past midnight.
 */
package pl.com.galnolix.utilities.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TDateTimeFactoryTest {

	@Test
	public void parseAndFormatDates() throws EInvalidDateTimeException {
		IDateTime dt = TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm", "2024-05-01 10:20");
		assertEquals("01.05.2024 10:20", dt.toStringFormatted("dd.MM.yyyy HH:mm"));
		// The unified form is yyyyMMddHHmmssSSS: 2024, 05, 01, 10, 20, 00, 000.
		assertEquals("20240501102000000", dt.toStringUnified());
		assertEquals(dt, TDateTimeFactory.createDateTimeSOAP("2024-05-01T10:20:00"));
		assertEquals(dt, TDateTimeFactory.createDateTime(dt.toByteArray()));
		// 1 May 2024 is a Wednesday, so the expected 3 implies that Monday counts as 1.
		assertEquals(3, dt.getDayInWeek());
	}

	@Test
	public void invalidDatesAreRejected() {
		// These cases are 29 February in the non-leap year 2023, month 13, and letters where
		// digits belong.
		String[][] formatted = { { "yyyy-MM-dd", "2023-02-29" }, { "yyyy-MM-dd", "2024-13-01" }, { "HH:mm", "ab:cd" } };
		for (String[] f : formatted) {
			try {
				TDateTimeFactory.createDateTime(f[0], f[1]);
				fail(f[1]);
			} catch (EInvalidDateTimeException expected) {
			}
		}
		try {
			TDateTimeFactory.createDateTime(2023, 2, 30);
			fail();
		} catch (EInvalidDateTimeException expected) {
		}
		try {
			// Hour 24 is rejected for a date-time, though an interval may end at 24:00.
			TDateTimeFactory.createDateTime(2024, 1, 1, 24, 0, 0);
			fail();
		} catch (EInvalidDateTimeException expected) {
		}
	}

	@Test
	public void diffInDaysAcrossYears() throws EInvalidDateTimeException {
		IDateTime a = TDateTimeFactory.createDateTime(2024, 1, 2, 8, 0);
		IDateTime b = TDateTimeFactory.createDateTime(2023, 12, 30, 23, 0);
		// From 30 Dec 23:00 to 2 Jan 08:00 is only 33 hours, yet the difference is 3, so calendar
		// dates are counted, not elapsed time; the sign follows the order of the operands.
		assertEquals(3, a.diffInDays(b));
		assertEquals(-3, b.diffInDays(a));
		// 2024 is a leap year, so 2023-01-01 to 2025-01-01 spans 366 + 365 days.
		assertEquals(366 + 365, TDateTimeFactory.createDateTime(2025, 1, 1).diffInDays(TDateTimeFactory.createDateTime(2023, 1, 1)));
	}

	@Test
	public void timeIntervalOverMidnight() throws EInvalidDateTimeException {
		// Surrounding spaces are trimmed; because the end is before the start, the interval wraps
		// past midnight, and the end is exclusive, so 6:00 is outside.
		ITimeInterval night = TDateTimeFactory.createInterval(" 22:00 - 06:00 ");
		assertTrue(night.isInInterval(23, 30));
		assertTrue(night.isInInterval(5, 59));
		assertFalse(night.isInInterval(6, 0));
		assertFalse(night.isInInterval(12, 0));
		assertTrue(TDateTimeFactory.createInterval("00:00-24:00").isInInterval(23, 59));
		// These cases are a start past 24:00, a missing second time, and a non-digit in the hour.
		for (String bad : new String[] { "24:30-01:00", "10:00", "1a:00-12:00" }) {
			try {
				TDateTimeFactory.createInterval(bad);
				fail(bad);
			} catch (EInvalidDateTimeException expected) {
			}
		}
		try {
			night.isInInterval(24, 0);
			fail();
		} catch (EInvalidDateTimeException expected) {
		}
	}
}
