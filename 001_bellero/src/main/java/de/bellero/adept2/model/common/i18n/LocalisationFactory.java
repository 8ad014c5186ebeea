package de.bellero.adept2.model.common.i18n;

import java.util.Locale;

/**
 * Gives the localised text of model elements that are arguments of localised messages.
 */
public interface LocalisationFactory {

	/**
	 * @param element a message argument
	 * @param locale the locale of the message
	 * @return the text of the element in that locale
	 */
	String getLocalisedText(LocalisedString element, Locale locale);
}
