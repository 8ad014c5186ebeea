/*
 * Maps PublicHolidays lookups to LocalPublicHolidays_de_DE for Germany.
 */
package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.time.nl.LocalPublicHolidays_de_DE;
import de.bellero.adept2.util.time.nl.PublicHolidays;

/**
 * Bundle implementation for Germany
 */
public class BelleRoBundle_de_DE extends BelleRoBundle {

	public BelleRoBundle_de_DE() {
		super();
		// super() creates the map first; this put replaces its default entry.
		i18nClasses.put(PublicHolidays.class.getCanonicalName(), LocalPublicHolidays_de_DE.class);
	}
}
