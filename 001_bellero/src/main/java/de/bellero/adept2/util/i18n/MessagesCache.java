package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.JavaVersion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Helper class which caches {@link Messages} for {@link Locale}s.
 * Creation of the messages happens lazy when one is requested.
 *
 * <p>Instances of this class can be used in a multi-threaded environment.
 *
 *
 * @see Messages
 */
public class MessagesCache {

    private final String baseName;
    private final ClassLoader classLoader;
    /**
     * This is a plain HashMap. It is only usable from several threads because every access goes
     * through the synchronized forLocale.
     */
    private final Map<Locale, Messages> cachedMessages;


    /**
     * Construct msg cache for
     * @param baseName Base name of the message properties files. For details see {@link Messages}.
     * @param classLoader {@link ClassLoader} to find the message resources. Most of the time this is couple with the
     *      current thread object {@code Thread.currentThread().getContextClassLoader()}.
     */
    public MessagesCache(final String baseName, final ClassLoader classLoader) {
        ArgChecks.notBlank(baseName, "baseName");
        ArgChecks.notNull(classLoader, "classLoader");
        this.baseName = baseName;
        this.classLoader = classLoader;

        cachedMessages = new HashMap<>();
    }


    /**
     * Get the messages for the specified {@link java.util.Locale}.
     *
     * @param locale    locale for which the messages should be loaded.
     * @return {@link Messages} for the specified {@code Locale}
     */
    public synchronized Messages forLocale(final Locale locale) {
        ArgChecks.notNull(locale, "locale");

        // The key is the requested locale, not the bundle's resolved locale, so de_CH and de get
        // separate entries even if both resolve to the same file.
        Messages messages = cachedMessages.get(locale);
        if (messages == null) {
            ResourceBundle bundle;
            if (classLoader == null) {
                // Java 9 and later read properties bundles as UTF-8 by default, while earlier
                // versions use ISO-8859-1. If no bundle is found, getBundle throws
                // MissingResourceException and nothing is cached.
                if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
                    // Here with utf-8
                    bundle = ResourceBundle.getBundle(baseName, locale);
                } else {
                    // load .properties files as UTF-8  so changes in 1.9 do not interfere
                    bundle = ResourceBundle.getBundle(baseName, locale, new Utf8ResourceBundleControl());
                }
            } else {
                if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
                    // Here with utf-8
                    bundle = ResourceBundle.getBundle(baseName, locale, classLoader);
                } else {
                    // load .properties files as UTF-8  so changes in 1.9 do not interfere
                    bundle = ResourceBundle.getBundle(baseName, locale, classLoader, new Utf8ResourceBundleControl());
                }
            }

            // The Messages keeps the requested locale, which getLocale later returns.
            messages = new Messages(locale, bundle);

            // Cache messages
            cachedMessages.put(locale, messages);
        }

        return messages;
    }
}
