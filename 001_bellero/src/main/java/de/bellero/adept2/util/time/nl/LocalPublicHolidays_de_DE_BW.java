package de.bellero.adept2.util.time.nl;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Map;

/**
 * This public holiday implementation adds the holidays (additional to the national set for Germany)
 * that are celebrated in the "Bundesland Baden-Württemberg": "Heilige Drei Könige", "Fronleichnam" and "Allerheiligen".
 */
public class LocalPublicHolidays_de_DE_BW extends LocalPublicHolidays_de_DE {

	public LocalPublicHolidays_de_DE_BW() {
		// super() must run first so that the national fixed holidays are already in the map before
		// the regional ones are added.
		super();
		// fixed holidays:
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.JANUARY, 6), "Heilige Drei Könige");
		fixedHolidays.put(new CalendarTools.DayOfYear(Calendar.NOVEMBER, 1), "Allerheiligen");
	}

	@Override
	protected Map<Calendar, String> getFloatingHolidays(Calendar year) {
		// Relies on the parent returning a new, mutable map on each call.
		Map<Calendar, String> ret = super.getFloatingHolidays(year);
		Calendar easterSunday = CalendarTools.getEasterSunday(year);
		// Fronleichnam is 60 days after Easter Sunday, which is 10 days after Pfingstmontag at
		// +50.
		ret.put(CalendarTools.addDays(easterSunday, 60), "Fronleichnam");
		return ret;
	}

}
