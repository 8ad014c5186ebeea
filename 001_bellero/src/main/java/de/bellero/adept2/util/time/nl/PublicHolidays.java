package de.bellero.adept2.util.time.nl;

import java.util.Calendar;

/**
 * Provides functionality for establishing working days and special (public) holidays 
 * dates.
 * Strings or Identifiers to be used within a GUI should be localized.
 * Implementors should encapsulate all holiday-relevant information necessary.
 * Histories of holidays are not supported by this interface.
 */
public interface PublicHolidays {

	/**
	 * @return The working weekdays (referring to the day of week values of
	 * {@code Calendar}).
	 */
	int[] getWorkingWeekdays();

	/**
	 * This method determines whether some {@code Calendar} is a working day.
	 * Implementations should consider all available information (like holidays)
	 * in order to make a correct decision.
	 * @param day The day to determine whether it is a working day.
	 * @return {@code true} if the {@code day} is considered as a working day, and
	 * {@code false} if the day is a holiday or not one of the working weekdays according
	 * to {@link #getWorkingWeekdays()}.
	 */
	boolean isWorkingDay(Calendar day);

	/**
	 * This method determines whether a {@code Calendar} is a public holiday.
	 * @param day The day under investigation of being a public holiday.
	 * @return {@code true} if the {@code day} is considered as a holiday, {@code false}
	 * otherwise.
	 */
	boolean isPublicHoliday(Calendar day);

	/**
	 * @param day The day to check whether it is a floating (potentially relative to its year) holiday.
	 * @return {@code true} if the day is defined to be a floating holidays,
	 * {@code false} otherwise.
	 */
	boolean isFloatingHoliday(Calendar day);

	/**
	 * Special (public) holidays are given specific names. Implementations should
	 * return the localized name (if supported with more than one language) of special days.
	 * @param day The day for that the holiday name is queried.
	 * @return A localized name of that special day or <code>null</code> if there is no
	 * name set for that day.
	 */
	String getPublicHolidayName(Calendar day);

	/**
	 * Returns all special (public) holidays of the given month (the month for this
	 * query is indicated by the month field of {@code monthDay}).
	 * @param monthDay The desired month as {@code Calendar} instance for which the holidays
	 * of that month shall be returned (the day of month is ignored).
	 * @return the {@code Calendar} instances of the holidays of that month. If none
	 * the return array is empty.
	 */
	Calendar[] getPublicHolidaysForMonth(Calendar monthDay);

	/**
	 * Returns all special (public) holidays of the given year.
	 * @param year The desired year as {@code Calendar} instance for which the holidays
	 * of all months shall be returned.
	 * @return the {@code Calendar} instances of the holidays (of that year).
	 * If none the return array is empty.
	 */
	Calendar[] getPublicHolidaysForYear(Calendar year);

}
