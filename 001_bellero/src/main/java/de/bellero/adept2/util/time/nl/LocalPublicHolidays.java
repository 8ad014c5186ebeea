package de.bellero.adept2.util.time.nl;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the {@code PublicHolidays} interface by supplying default methods that can be
 * overridden for localization with informative holiday names (by default, monday through
 * friday are working days and public holiday information is empty).
 * To supply public holiday information, you must (at least) override either
 * <ul>
 * 	<li>{@link #getFixedHolidays()} or</li>
 * <li>{@link #getFloatingHolidays(Calendar)}</li>
 * </ul>
 * Instead of implementing a series of procedural steps to evaluate the holidays,
 * the implementation contains the holidays as values of a map.
 * If a simple {@link Map#containsKey(Object)} is not sufficient, you should override
 * the corresponding methods accordingly.
 * {@code de.bellero.adept2.util.time.nl} contains some implementations
 * for <b>Germany</b>.
 */
public class LocalPublicHolidays implements PublicHolidays {

	/**
	 * Default fixed public holidays, identified by month and day.
	 * @return Map of holiday dates (month and day of the year) to the names of the
	 * holidays.
	 */
	protected Map<CalendarTools.DayOfYear, String> getFixedHolidays() {
		// By default there are no fixed holidays. A new empty map is returned on every call.
		return new HashMap<>(0);
	}

	/**
	 * Default public holidays for the year which the passed date refers to.
	 * @param relYear the year to calculate the floating holidays.
	 * @return Map of holiday dates (at-least month and day of the year) to the names of the
	 * holidays. The year is ignored in this implementation.
	 */
	protected Map<Calendar, String> getFloatingHolidays(Calendar relYear) {
		return new HashMap<>(0);
	}

	/**
	 * Returns the fixed holidays of the given year as map of Calendar elements.
	 * @param relYear The year for which to return the holidays.
	 * @return Map of holiday dates (at least month and day of the year) to the names of the
	 * holidays.
	 */
	protected Map<Calendar, String> getFixedHolidays(Calendar relYear) {
		// Turns the year-independent fixed holidays into Calendars for the year of relYear. This
		// is recomputed on every call.
		Set<Map.Entry<CalendarTools.DayOfYear,String>> fixedHoliday = this.getFixedHolidays().entrySet();
		Map<Calendar, String> ret = new HashMap<>(fixedHoliday.size());
		for (Map.Entry<CalendarTools.DayOfYear, String> entry : fixedHoliday) {
			Calendar cal = CalendarTools.createUtcCalendar(true);
			cal.set(Calendar.YEAR, relYear.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, entry.getKey().month);
			cal.set(Calendar.DAY_OF_MONTH, entry.getKey().day);
			cal.set(Calendar.MINUTE, 1);
			ret.put(cal, entry.getValue());
		}
		// Callers cannot modify the returned map.
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public int[] getWorkingWeekdays() {
		return new int[] {
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY
		};
	}

	@Override
	public boolean isWorkingDay(Calendar day) {
		// A day whose weekday is not listed is never a working day, and the holiday lookup is
		// skipped for it. A holiday that falls on a listed weekday makes that day non-working.
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		for (int wd : this.getWorkingWeekdays()) {
			if (weekday == wd) {
				return !isPublicHoliday(day);
			}
		}
		return false;
	}

	@Override
	public boolean isPublicHoliday(Calendar day) {
		// Fixed holidays match by month and day only, so they apply to every year.
		boolean ret = getFixedHolidays().containsKey(new CalendarTools.DayOfYear(day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
		// fall back to (more complicated calculations for floating public holidays (if necessary)
		if (!ret) {
			// Floating holidays are computed for the year of the day being checked.
			for (Map.Entry<Calendar, String> entry : this.getFloatingHolidays(day).entrySet()) {
				if(CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean isFloatingHoliday(Calendar day) {
		boolean ret = false;
		for (Map.Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet()) {
			if(CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public String getPublicHolidayName(Calendar day) {
		// Floating holidays are checked first, so their name wins when a fixed and a floating
		// holiday share a day. Null is returned when the day matches neither.
		for (Map.Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet()) {
			if(CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH)) {
				return entry.getValue();
			}
		}
		return getFixedHolidays().get(new CalendarTools.DayOfYear(day));
	}

	@Override
	public Calendar[] getPublicHolidaysForMonth(Calendar month) {
		// The TreeSet orders the holidays by their time. Two Calendars at exactly the same instant
		// are kept once.
		Set<Calendar> ret = new TreeSet<>();
		// floating holidays:
		for (Calendar publicHoliday : getFloatingHolidays(month).keySet()) {
			// Only the month field is compared. Both maps are built for the year of month, so only
			// holidays of that year are returned.
			if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				ret.add(publicHoliday);
			}
		}
		// fixed holidays:
		for (Calendar publicHoliday : getFixedHolidays(month).keySet()) {
			if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				ret.add(publicHoliday);
			}
		}
		return ret.toArray(new Calendar[ret.size()]);
	}

	@Override
	public Calendar[] getPublicHolidaysForYear(Calendar year) {
		// Unlike the month query, there is no filtering here. All floating and fixed holidays of
		// the year are merged in time order.
		Set<Calendar> ret = new TreeSet<>(getFloatingHolidays(year).keySet());
		ret.addAll(getFixedHolidays(year).keySet());
		return ret.toArray(new Calendar[ret.size()]);
	}

}
