package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.time.nl.LocalPublicHolidays;
import de.bellero.adept2.util.time.nl.PublicHolidays;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base-class for all BelleRo ResourceBundles. This allows us to load RBs based on {@link Class}-names instead of
 * {@link String}-names. A key is the canonical name of a class and the returned object is a new instance of the
 * locale-specific class registered for it. If that class cannot be instantiated, the parent bundle is asked instead.
 */
public class BelleRoBundle extends ResourceBundle {

	/** The logger */
	protected final Logger logger;

	/**
	 * Maps the canonical name of a class to another class that should be loaded instead of the intended
	 * {@link ResourceBundle}.
	 */
	protected Map<String, Class<?>> i18nClasses;

	/**
	 * Initializes all i18n-classes for the bundle.
	 */
	public BelleRoBundle() {
        // The key is the canonical name of the interface, so a subclass that maps the same key
        // replaces this entry instead of adding a new one.
        this.logger = LoggerTools.getLogger(this);
		// Capacity 1 because only one key is registered here; locale subclasses overwrite it after
		// calling super().
		i18nClasses = new HashMap<String, Class<?>>(1);
		i18nClasses.put(PublicHolidays.class.getCanonicalName(), LocalPublicHolidays.class);
	}

	@Override
	public Enumeration<String> getKeys() {
		return new Enumeration<String>() {

			int current = 0;
			// The keys are copied into an array when the enumeration is created, so later changes
			// to the map are not seen by it.
			String[] keys = i18nClasses.keySet().toArray(new String[i18nClasses.size()]);

			@Override
			public boolean hasMoreElements() {
				return current < keys.length;
			}

			@Override
			public String nextElement() {
				return keys[current++];
			}
		};
	}

	@Override
	protected Object handleGetObject(String key) {
		Object ret = null;
		// An unknown key returns null, which makes ResourceBundle.getObject try the parent chain
		// and finally throw MissingResourceException.
		Class<?> cls = i18nClasses.get(key);
		if (cls != null) {
			try {
				// Every lookup creates a new instance, so callers never share one. The class needs
				// an accessible no-argument constructor.
				ret = cls.newInstance();
			} catch (InstantiationException ie) {
				logger.log(
						Level.SEVERE,
						String.format(
								"Can not instantiate i18n-class '%1$s' for '%2$s' since it is not instantiable. Delegating to the parent bundle.",
								cls, key), ie);
				// Falls back to whatever the parent bundle maps for the same key, for example the
				// class of the less specific locale.
				ret = parent.getObject(key);
			} catch (IllegalAccessException iae) {
				logger.log(
						Level.SEVERE,
						String.format(
								"Can not access the (constructor of) i18n-class'%1$s' for '%2$s'. Delegating to the parent" +
										"bundle.",
								cls, key), iae);
				ret = parent.getObject(key);
			}
		}
		return ret;
	}

    /**
     * Returns a list of bundle names where the more specific ResourceBundle is at the front of the list and
     * the less specific at the end.
     *
     * @param locale Locale to get bundles for. Not {@code null}
     *
     * @return the list of bundle names of the specified locale
     */
	public static List<String> getBundleNames(Locale locale)  {

		List<String> result = new ArrayList<String>(4);
        // An empty string means that part of the locale is not set.
        boolean languageSet = locale.getLanguage().length() != 0;
        boolean countrySet = locale.getCountry().length() != 0;
        boolean variantSet = locale.getVariant().length() != 0;

        // Retrieve bundle names
        if (variantSet) {
            // Example: de_CH_WALLIS
            result.add(locale.toString());
        }
        // For example, de_CH_WALLIS gives [de_CH_WALLIS, de_CH, de, ""] and en gives [en, ""].
        if (countrySet) {
            // Example: de_CH
            locale = new Locale(locale.getLanguage(), locale.getCountry());
            result.add(locale.toString());
        }
        if (languageSet) {
            // Example: de
            locale = new Locale(locale.getLanguage());
            result.add(locale.toString());
        }
        // Root locale (empty name)
        locale = Locale.ROOT;
        // The root name is always added last, so the list is never empty and ends with "".
        result.add(locale.toString());

		return result;
	}
}
