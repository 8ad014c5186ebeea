/*
 * Maps PublicHolidays lookups to LocalPublicHolidays_de_DE_BW for Baden-Wuerttemberg.
 */
package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.time.nl.LocalPublicHolidays_de_DE_BW;
import de.bellero.adept2.util.time.nl.PublicHolidays;

/**
 * Bundle implementation for Baden-Wuerttemberg, Germany
 */
public class BelleRoBundle_de_DE_BW extends BelleRoBundle {

	public BelleRoBundle_de_DE_BW() {
		super();
		// Extends BelleRoBundle directly, not the de_DE bundle, so this replaces the base default
		// entry.
		i18nClasses.put(PublicHolidays.class.getCanonicalName(), LocalPublicHolidays_de_DE_BW.class);
	}
}
