package de.bellero.adept2.util.time.nl;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This public holiday implementation provides holidays that are set as "gesetzliche
 * Feiertage" in the Federal Republic of Germany: "Neujahr", "Karfreitag", "Ostersonntag",
 * "Ostermontag", "Maifeiertag", "Christi Himmelfahrt", "Pfingstsonntag", "Pfingstmontag",
 * "Tag der deutschen Einheit", "1. Weihnachtstag", "2. Weihnachtstag".
 */
public class LocalPublicHolidays_de_DE extends LocalPublicHolidays {

	/**
	 * This map is protected and mutable so that subclass constructors can add regional fixed
	 * holidays after this constructor has filled it.
	 */
	protected Map<CalendarTools.DayOfYear, String> fixedHolidays = new HashMap<>(12);

	public LocalPublicHolidays_de_DE() {
		// fixed holidays:
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.JANUARY, 1), "Neujahr");
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.MAY, 1), "Maifeiertag");
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.OCTOBER, 3), "Tag der deutschen Einheit");
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.DECEMBER, 25), "1. Weihnachtstag");
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.DECEMBER, 26), "2. Weihnachtstag");
		// floating holidays are re-calculated each time.
	}

	@Override
	protected Map<CalendarTools.DayOfYear, String> getFixedHolidays() {
		// Returns the field itself, so changes made to the returned map affect this instance.
		return fixedHolidays;
	}

	@Override
	protected Map<Calendar, String> getFloatingHolidays(Calendar year) {
		// A new, mutable map is built on every call so that subclasses can add their own entries
		// to the result.
		Map<Calendar, String> ret = new HashMap<>(20);
		Calendar easterSunday = CalendarTools.getEasterSunday(year);
		// All floating holidays are fixed day offsets from Easter Sunday of the given year: -2, 0,
		// +1, +39, +49 and +50.
		ret.put(CalendarTools.addDays(easterSunday, -2), "Karfreitag");
		ret.put(easterSunday, "Ostersonntag");
		ret.put(CalendarTools.addDays(easterSunday, 1), "Ostermontag");
		ret.put(CalendarTools.addDays(easterSunday, 39), "Christi Himmelfahrt");
		ret.put(CalendarTools.addDays(easterSunday, 49), "Pfingstsonntag");
		ret.put(CalendarTools.addDays(easterSunday, 50), "Pfingstmontag");
		return ret;
	}

}
