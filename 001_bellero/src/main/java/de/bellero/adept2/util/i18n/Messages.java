package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for dealing with i18n messages.
 *
 * <p>Messages are identified by unique keys and are found within a {@link java.util.ResourceBundle} which maps
 * between the keys and the messages. Message resources can be found within properties files which should have at
 * least a DEFAULT and probably one or more messages files for different regions.
 * <ul>
 *     <li>DEFAULT file 'name.properties'</li>
 *     <li>regional 'name_X.properties', where 'X' designates a region. e.g. 'de' for German, 'en' for English,
 *     'zh_CN' for Chinese etc.</li>
 * </ul>
 * Each message can be formatted in several ways by optionally providing arguments which will be substituted into
 * the message.</p>
 *
 * <p>When a message is loaded with a certain locale and it is found within a message file of a regional language
 * the message text is taken from there. If a message key is not found within the regional file the message from the
 * DEFAULT file is used.</p>
 *
 * <p>If a message key cannot be found within any of the message properties files an error string in the form of
 * '!key!' is used.</p>
 *
 * @see MessagesCache
 */
public class Messages {

    private final Locale locale;
    private final ResourceBundle bundle;

    /**
     * Package-private; instances are created by MessagesCache, one per requested locale.
     */
    Messages(final Locale locale, final ResourceBundle bundle) {
        this.locale = locale;
        this.bundle = bundle;
    }

    /**
     * Get the {@link Locale} for which this set of messages are currently formatted for.
     *
     * @return  {@code Locale}
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Get the message found for the specified key.
     *
     * @param key    message key
     * @return       found message, if no message can be found an error string (in the form of '!key!') is returned
     * @throws       if the key is {@code null}
     */
    public String getString(final String key) {
        ArgChecks.notNull(key, "key");

        try {
            // A missing key returns a marker instead of throwing, so callers never see
            // MissingResourceException.
            return bundle.getString(key);
        } catch (final MissingResourceException ex) {
            // For example, a missing key "greeting" gives "!greeting!".
            return '!' + key + '!';
        }
    }

    /**
     * Format the message found for the specified key by substituting the parameters with the provided arguments.
     * The formatting is done according to the conventions of {@link MessageFormat#format(String, Object...)}.
     * The provided values will in no way modified by this method.
     *
     * @param key    message key
     * @param args   message format arguments
     * @return       formatted message, if no message can be found an error string (in the form of '!key!') is returned
     * @throws       if the key or arguments are {@code null}
     */
    public String getFormattedString(final String key, final Object... args) {
        ArgChecks.notNull(key, "key");
        // An empty args array is allowed; calling with no varargs passes an empty array, not null.
        ArgChecks.notNull(args, "args");

        try {
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in a message
            // must be written as two. Example: "{0} files" with 3 gives "3 files"; a placeholder
            // without an argument stays as "{1}".
            return MessageFormat.format(bundle.getString(key), args);
        } catch (final MissingResourceException ex) {
            return '!' + key + '!';
        }
    }
}
