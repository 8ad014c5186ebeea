/*
 * Checks working-day arithmetic and regional public holidays. getWorkingDayAfter skips weekends
 * and the holidays of its locale. The holiday set is fetched from the BelleRo resource bundle
 * under the PublicHolidays class name and depends on the locale variant, so the BW variant adds
 * days that the plain German locale counts as working days.
 */
package de.bellero.adept2.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.util.time.nl.PublicHolidays;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class TimeCalculationsTest
{
	/**
	 * The variant BW selects the regional holiday set; the same language and country without it
	 * treat Epiphany and Corpus Christi as working days.
	 */
	private static final Locale BW = new Locale( "de", "DE", "BW" );

	/**
	 * month is zero-based as in GregorianCalendar, so callers pass constants such as
	 * Calendar.MARCH.
	 */
	private static Calendar day( int year, int month, int day )
	{
		return new GregorianCalendar( year, month, day );
	}

	@Test
	void workingDaysSkipWeekendsAndHolidays()
	{
		TimeCalculations germany = new TimeCalculations( Locale.GERMANY );
		// Thursday before Easter 2024 plus one working day: Good Friday, the weekend and Easter Monday are skipped.
		Calendar after = germany.getWorkingDayAfter( day( 2024, Calendar.MARCH, 28 ), 1 );
		assertTrue( CalendarTools.equals( day( 2024, Calendar.APRIL, 2 ), after, Calendar.DAY_OF_MONTH ) );
		// Friday 2 October 2026 plus one: Saturday 3 October (German Unity Day) and Sunday are no working days.
		after = germany.getWorkingDayAfter( day( 2026, Calendar.OCTOBER, 2 ), 1 );
		assertTrue( CalendarTools.equals( day( 2026, Calendar.OCTOBER, 5 ), after, Calendar.DAY_OF_MONTH ) );
	}

	@Test
	void regionalHolidayOnlyInItsRegion()
	{
		// Epiphany (6 January 2025, a Monday) and Corpus Christi (19 June 2025) are holidays in Baden-Wuerttemberg only.
		PublicHolidays germany = (PublicHolidays) ResourceBundle.getBundle( "de.bellero.adept2.util.i18n.BelleRoBundle",
				Locale.GERMANY ).getObject( PublicHolidays.class.getCanonicalName() );
		PublicHolidays bw = (PublicHolidays) ResourceBundle.getBundle( "de.bellero.adept2.util.i18n.BelleRoBundle", BW )
				.getObject( PublicHolidays.class.getCanonicalName() );
		assertTrue( germany.isWorkingDay( day( 2025, Calendar.JANUARY, 6 ) ) );
		assertFalse( bw.isWorkingDay( day( 2025, Calendar.JANUARY, 6 ) ) );
		assertTrue( germany.isWorkingDay( day( 2025, Calendar.JUNE, 19 ) ) );
		assertEquals( "Fronleichnam", bw.getPublicHolidayName( day( 2025, Calendar.JUNE, 19 ) ) );

		// Friday 3 January 2025 plus one working day: the weekend and Epiphany on Monday 6 are
		// skipped in BW, giving Tuesday 7, while the plain German calendar below lands on Monday
		// 6.
		Calendar after = new TimeCalculations( BW ).getWorkingDayAfter( day( 2025, Calendar.JANUARY, 3 ), 1 );
		assertTrue( CalendarTools.equals( day( 2025, Calendar.JANUARY, 7 ), after, Calendar.DAY_OF_MONTH ) );
		after = new TimeCalculations( Locale.GERMANY ).getWorkingDayAfter( day( 2025, Calendar.JANUARY, 3 ), 1 );
		assertTrue( CalendarTools.equals( day( 2025, Calendar.JANUARY, 6 ), after, Calendar.DAY_OF_MONTH ) );
	}
}
