package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.util.LocaleTools;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Localised messages whose arguments are model elements: each argument is turned into its text for
 * the message's locale (by the localisation factory, or by {@code toString()} without one), and the
 * message is looked up and formatted by {@link LocaleTools}.
 */
public final class LocalisationTools {

	private LocalisationTools() {
	}

	/**
	 * @param msgKey the key of the message
	 * @param bundleName the bundle holding the message
	 * @param locale the locale
	 * @param localisingClass the class whose class loader finds the bundle
	 * @param locFac the factory giving the texts of the arguments, may be {@code null}
	 * @param args the arguments
	 * @return the formatted message
	 */
	public static String getLocalisedMessage(final String msgKey, final String bundleName, final Locale locale,
		final Class<?> localisingClass, final LocalisationFactory locFac, final LocalisedString... args) {
		return LocaleTools.getLocalisedMessage(msgKey, bundleName, locale, localisingClass, texts(locFac, locale, args));
	}

	/**
	 * Fills a map with the message in each of the given locales (and the root locale).
	 *
	 * @param localisedMessage the map to fill, or {@code null} for a new one
	 * @param msgKey the key of the message
	 * @param bundleName the bundle holding the message
	 * @param locales the locales
	 * @param localisingClass the class whose class loader finds the bundle
	 * @param locFac the factory giving the texts of the arguments, may be {@code null}
	 * @param args the arguments
	 * @return the map of messages by the locale of the bundle found
	 */
	public static Map<Locale, String> fillLocalisedMessage(final Map<Locale, String> localisedMessage, final String msgKey,
		final String bundleName, final List<Locale> locales, final Class<?> localisingClass, final LocalisationFactory locFac,
		final LocalisedString... args) {
		Map<Locale, String> ret = localisedMessage;
		for (final Locale locale : locales) {
			ret = LocaleTools.fillLocalisedMessage(ret, msgKey, bundleName, List.of(locale), localisingClass,
				texts(locFac, locale, args));
		}
		if (!locales.contains(Locale.ROOT)) {
			ret = LocaleTools.fillLocalisedMessage(ret, msgKey, bundleName, List.of(Locale.ROOT), localisingClass,
				texts(locFac, Locale.ROOT, args));
		}
		return ret;
	}

	private static Object[] texts(final LocalisationFactory locFac, final Locale locale, final LocalisedString... args) {
		final Object[] ret = new Object[args == null ? 0 : args.length];
		for (int i = 0; i < ret.length; i++) {
			final LocalisedString arg = args[i];
			ret[i] = arg == null ? null : locFac == null ? arg.toString() : locFac.getLocalisedText(arg, locale);
		}
		return ret;
	}
}
