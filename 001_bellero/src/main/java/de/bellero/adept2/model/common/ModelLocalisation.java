package de.bellero.adept2.model.common;

import de.bellero.adept2.util.LocaleTools;

import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised fixed texts of the model, by index (bundle {@code ModelLocalisation} beside this class):
 * 2 is the heading of the affected elements of a report entry, 3 the text of an empty report.
 */
public final class ModelLocalisation {

	private static final String BUNDLE = ModelLocalisation.class.getName();

	private ModelLocalisation() {
	}

	/**
	 * @param locale the preferred locale
	 * @param index the index of the text
	 * @return the text for the locale or its fallbacks
	 */
	public static String get(final Locale locale, final int index) {
		return get(LocaleTools.getFallbackSequence(locale), index);
	}

	/**
	 * @param locales the locales in the order of preference
	 * @param index the index of the text
	 * @return the text for the first locale that has a bundle, else the root text
	 */
	public static String get(final Collection<Locale> locales, final int index) {
		final ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
		for (final Locale locale : locales) {
			try {
				final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, ModelLocalisation.class.getClassLoader(), control);
				if (bundle.getLocale().equals(locale)) {
					return bundle.getString(Integer.toString(index));
				}
			} catch (final MissingResourceException e) {
				// try the next locale
			}
		}
		return ResourceBundle.getBundle(BUNDLE, Locale.ROOT, ModelLocalisation.class.getClassLoader(), control)
			.getString(Integer.toString(index));
	}
}
