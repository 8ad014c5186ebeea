package de.bellero.adept2.util.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Helpers for calendars.
 */
public final class CalendarTools
{
	/** A day of a year, independent of the year. */
	public static class DayOfYear
	{
		/** The month as in {@link Calendar#MONTH}. */
		public final int month;

		/** The day of the month. */
		public final int day;

		public DayOfYear( int month, int day )
		{
			this.month = month;
			this.day = day;
		}

		public DayOfYear( Calendar calendar )
		{
			this( calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ) );
		}

		@Override
		public boolean equals( Object obj )
		{
			return obj instanceof DayOfYear && ( (DayOfYear) obj ).month == month && ( (DayOfYear) obj ).day == day;
		}

		@Override
		public int hashCode()
		{
			return 32 * month + day;
		}
	}

	/** The fields from the coarsest to the finest, as {@link #equals(Calendar, Calendar, int)} compares them. */
	private static final int[] FIELDS = { Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

	private CalendarTools()
	{
	}

	/**
	 * @param clear whether all fields are cleared (otherwise the calendar holds the current time)
	 * @return a new Gregorian calendar in UTC
	 */
	public static Calendar createUtcCalendar( boolean clear )
	{
		Calendar ret = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
		if ( clear )
		{
			ret.clear();
		}
		return ret;
	}

	/**
	 * @return a copy of the calendar moved by the number of days
	 */
	public static Calendar addDays( Calendar calendar, int days )
	{
		Calendar ret = (Calendar) calendar.clone();
		ret.add( Calendar.DAY_OF_YEAR, days );
		return ret;
	}

	/**
	 * Compares two calendars field by field from the era down to the given field.
	 *
	 * @param field the finest field compared, for example {@link Calendar#DAY_OF_MONTH}
	 */
	public static boolean equals( Calendar a, Calendar b, int field )
	{
		for ( int f : FIELDS )
		{
			if ( a.get( f ) != b.get( f ) )
			{
				return false;
			}
			if ( f == field )
			{
				break;
			}
		}
		return true;
	}

	/**
	 * Computes Easter Sunday of the calendar's year (Gregorian computus).
	 *
	 * @return a new calendar in UTC at midnight of Easter Sunday
	 */
	public static Calendar getEasterSunday( Calendar year )
	{
		int y = year.get( Calendar.YEAR );
		int a = y % 19;
		int b = y / 100;
		int c = y % 100;
		int d = b / 4;
		int e = b % 4;
		int f = ( b + 8 ) / 25;
		int g = ( b - f + 1 ) / 3;
		int h = ( 19 * a + b - d - g + 15 ) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = ( 32 + 2 * e + 2 * i - h - k ) % 7;
		int m = ( a + 11 * h + 22 * l ) / 451;
		int month = ( h + l - 7 * m + 114 ) / 31;
		int day = ( ( h + l - 7 * m + 114 ) % 31 ) + 1;
		Calendar ret = createUtcCalendar( true );
		ret.set( y, month - 1, day );
		return ret;
	}
}
