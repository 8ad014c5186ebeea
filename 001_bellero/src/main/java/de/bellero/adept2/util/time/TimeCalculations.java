package de.bellero.adept2.util.time;

import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;
import de.bellero.adept2.util.time.nl.PublicHolidays;

import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

/**
 * This class supports calculations regarding the chronological sequence and
 * workdays in respect of local holidays.
 */
public class TimeCalculations {

	private PublicHolidays localHolidays;

	/**
	 * Creates a new {@code TimeCalculations} instance for the default locale
	 * ({@link Locale#getDefault()}), see {@link #TimeCalculations(Locale)}.
	 */
	public TimeCalculations() {
		this(Locale.getDefault());
	}

	/**
	 * Creates a new {@code TimeCalculations} instance for the given targets locale.
	 * The public holidays are taken from the resource bundle of this locale.
	 * 
	 * @param targetLocale The {@code Locale} to use for local holidays.
	 */
	@SuppressWarnings("restriction")
	public TimeCalculations(Locale targetLocale) {
		String baseName = "de.bellero.adept2.util.i18n.BelleRoBundle";
		ResourceBundle bundle;
		// From Java 9 on, properties bundles are read as UTF-8 by default, so no special control
		// is needed.
		if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
			bundle = ResourceBundle.getBundle(baseName, targetLocale);
		} else {
			// before Java 9 the bundle needs a control reading UTF-8
			bundle = ResourceBundle.getBundle(baseName, targetLocale, new Utf8ResourceBundleControl());
		}
		// The bundle must map the canonical name of PublicHolidays to a PublicHolidays instance. A
		// missing key throws MissingResourceException, and an object of another type makes the
		// cast fail.
		localHolidays = (PublicHolidays) bundle.getObject(PublicHolidays.class.getCanonicalName());
	}

	/**
	 * Returns the Calendar of the working day reached after adding
	 * {@code nWorkingDaysToAdd} working days to {@code fromDate}.
	 * 
	 * @param fromDate
	 *            The first day not to be counted.
	 * @param nWorkingDaysToAdd
	 *            The number of working days to be added to the {@code fromDate}.
	 * @return The (new) Calendar, added to {@code fromDate} respecting the number of
	 *         desired working days and local holidays.
	 */
	public Calendar getWorkingDayAfter(Calendar fromDate, int nWorkingDaysToAdd) {
		// The clone keeps the caller's Calendar unchanged.
		Calendar ret = (Calendar) fromDate.clone();
		int rem = nWorkingDaysToAdd;
		// A count of zero or less skips this loop. For example, Friday plus one working day is
		// Monday when that Monday is not a holiday.
		while (rem > 0) {
			ret.add(Calendar.DAY_OF_YEAR, 1);
			if (localHolidays.isWorkingDay(ret)) {
				--rem;
			}
		}
		// loop additional times, if necessary (i.e. end on working days)
		while (!localHolidays.isWorkingDay(ret)) {
			ret.add(Calendar.DAY_OF_YEAR, 1);
		}
		return ret;
	}

	/**
	 * Returns how much of <code>duration</code> is left since the given start
	 * (as returned by {@link System#nanoTime()}).
	 * 
	 * @param startInNanos
	 *           	The time to start the countdown (and calculation of remaining waiting
	 *           	time).
	 * @param duration  	The total duration.
	 * @param timeUnit	The unit of <code>duration</code> and of the result. 
	 * @return The time left, negative if the duration has already passed.
	 */
	public static long timeLeft(long startInNanos, long duration, TimeUnit timeUnit) {
		// Only differences of nanoTime values are meaningful, and subtracting them stays correct
		// across numeric overflow. The conversion truncates, so 1.9 seconds passed counts as 1 in
		// SECONDS.
		long passed = System.nanoTime() - startInNanos;
		return duration - timeUnit.convert(passed, TimeUnit.NANOSECONDS);
	}

}
