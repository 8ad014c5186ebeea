package de.bellero.adept2.util;

import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Provides utility methods for working with {@link Locale}s.
 */
public final class LocaleTools
{
	/**
	 * Provides common {@link Locale} constants.
	 *
	 * @return Array with common {@link Locale} constants.
	 */
	public static Locale[] getCommonLocales()
	{
		// A new array is built on each call, so callers may change it without affecting others.
		return new Locale[]
		{ Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH,
				Locale.ITALIAN, Locale.CHINESE,
				Locale.UK, Locale.US };
	}

	/**
	 * Constructs a Locale instance out of a given locale string.
	 *
	 * @param localeString
	 *                         String that describes the locale.
	 * @return Locale described by the data in supplied String.
	 */
	@Deprecated
	public static Locale parseLocaleString( String localeString )
	{
		Locale result = null;
		if ( null == localeString )
		{
			result = null;
		}
		else if ( 0 >= localeString.trim().length() )
		{
			// Empty or whitespace-only text gives the root locale. trim is used only for this
			// test; the tokens below keep any spaces.
			result = Locale.ROOT;
		}
		else
		{
			// The limit of 3 keeps further underscores in the variant, and a positive limit keeps
			// trailing empty tokens. 'de_DE_x_y' gives variant 'x_y', and 'de_' gives language
			// 'de' with an empty country.
			String[] tokens = localeString.split( "_", 3 );
			if ( tokens.length == 1 )
			{
				result = new Locale( tokens[ 0 ] );
			}
			else if ( tokens.length == 2 )
			{
				result = new Locale( tokens[ 0 ], tokens[ 1 ] );
			}
			else
			{
				result = new Locale( tokens[ 0 ], tokens[ 1 ], tokens[ 2 ] );
			}
		}

		return result;
	}


	/**
	 * Creates a list of locales in the order of preference, i.e. the most
	 * specific locale first, the root locale last.
	 *
	 * @param preferredLocales
	 *                           the preferred Locales to create the fall(back)
	 *                             order from
	 * @return the fall(back)/preference order for the given locale
	 */
	public static List<Locale> getFallbackSequence(Locale... preferredLocales) {
		List<Locale> ret;
		// A single null locale, as from a call with one null argument, is treated like no locale
		// and gives an empty list.
		if ( null != preferredLocales && 1 <= preferredLocales.length && ( 1 != preferredLocales.length || null != preferredLocales[ 0 ] ) )
		{
			ArgChecks.noNulls( preferredLocales, "preferredLocales" );
			ret = getFallbackSequence(Arrays.asList(preferredLocales));
		}
		else
		{
			// The cast selects the list overload; a bare null would be ambiguous between the two
			// overloads.
			ret = getFallbackSequence( (List<Locale>) null );
		}
		return ret;
	}

	/**
	 * Creates a list of locales in the order of preference, i.e. the most
	 * specific locale first, the root locale last.
	 *
	 * @param preferredLocales
	 *                           the preferred Locales to create the fall(back)
	 *                             order from
	 * @return the fall(back)/preference order for the given locale
	 */
	public static List<Locale> getFallbackSequence(List<Locale> preferredLocales) {

		List<Locale> ret;
		if ( null != preferredLocales && !preferredLocales.isEmpty() )
		{
			ArgChecks.noNulls( preferredLocales, "preferredLocales" );
			// A LinkedHashSet keeps first-insertion order and drops repeats.
			Set<Locale> set = new LinkedHashSet<Locale>( preferredLocales.size() * 3 );

			// Each locale contributes itself, its language-and-country form and its language form,
			// most specific first; the root comes after all of them. [de_DE, en] gives
			// [de_DE, de, en, ROOT].
			for ( Locale prefLocale : preferredLocales )
			{
				boolean hasVariant = prefLocale.getVariant().length() > 0;
				if ( hasVariant )
				{
					set.add( prefLocale );
				}

				boolean hasCountry = prefLocale.getCountry().length() > 0;
				if ( hasCountry )
				{
					if ( hasVariant )
					{
						// Derived forms carry only language and country; any script or extensions
						// of the original are dropped.
						set.add( new Locale( prefLocale.getLanguage(),
								prefLocale.getCountry() ) );
					}
					else
					{
						set.add( prefLocale );
					}
				}

				if ( !hasVariant && !hasCountry )
				{
					set.add( prefLocale );
				}
				else
				{

					set.add( new Locale( prefLocale.getLanguage() ) );
				}
			}
			set.add( Locale.ROOT );

			// Unmodifiable, as is the empty list below.
			ret = Collections.unmodifiableList( new ArrayList<Locale>( set ) );
		}
		else
		{
			ret = Collections.emptyList();
		}

		return ret;
	}

	/**
	 * Returns the localised String with the most specific locale defined in the
	 * fall(back)/preference order for the given locale.<br>
	 * If no localised String exists for any of the locales, the value for the
	 * {@link Locale#ROOT root locale} is returned, which may be <code>null</code>.
	 *
	 * @param loc
	 *                             the most preferred locale
	 * @param localisations
	 *                             the localisations from which to use the most
	 *                               suitable for the given locale
	 * @return the most suitable value for the given localisations or
	 *         <code>null</code> if the root locale has no associated value
	 */
	public static String getLocalisedString(Locale loc, Map<Locale, String> localisations)
	{
		return getLocalisedString( getFallbackSequence( loc ), localisations );
	}

	/**
	 * Returns the localised String with the most specific locale defined in the
	 * given fall(back)/preference order.<br>
	 * If no localised String exists for any of the locales, the value for the
	 * {@link Locale#ROOT root locale} is returned, which may be <code>null</code>.
	 *
	 * @param locs
	 *                             the list of locale in descending order of
	 *                               preference
	 * @param localisations
	 *                             the localisations from which to use the most
	 *                               suitable for the given locale fall(back)
	 *                               order
	 * @return the most suitable value for the given localisations or
	 *         <code>null</code> if the root locale has no associated value
	 */
	public static String getLocalisedString(Collection<Locale> locs, Map<Locale, String> localisations)
	{
		ArgChecks.notNull( localisations, "localisations" );
		// The root locale's own value becomes the default, so it is returned when no listed locale
		// has an entry.
		return getLocalisedString( locs, localisations, localisations.get( Locale.ROOT ) );
	}

	/**
	 * Returns the localised String with the most specific locale defined in the
	 * fall(back)/preference order for the given locale.<br>
	 * If no localised String exists for any of the locales, <code>defString</code> is
	 * returned.
	 *
	 * @param loc
	 *                             the most preferred locale
	 * @param localisations
	 *                             the localisations from which to use the most
	 *                               suitable for the given locale
	 * @param defString
	 *                             the default string to return if no localised
	 *                               string matches
	 * @return the most suitable value for the given localisations or the specified
	 *         default string
	 */
	public static String getLocalisedString(Locale loc, Map<Locale, String> localisations, String defString)
	{
		return getLocalisedString( getFallbackSequence( loc ), localisations, defString );
	}

	/**
	 * Returns the localised String with the most specific locale defined in the
	 * given fall(back)/preference order.<br>
	 * If no localised String exists for any of the locales, <code>defString</code> is
	 * returned.
	 *
	 * @param locs
	 *                             the list of locale in descending order of
	 *                               preference
	 * @param localisations
	 *                             the localisations from which to use the most
	 *                               suitable for the given locale fall(back)
	 *                               order
	 * @param defString
	 *                             the default string to return if no localised
	 *                               string matches
	 * @return the most suitable value for the given localisations or the specified
	 *         default string
	 */
	public static String getLocalisedString(Collection<Locale> locs, Map<Locale, String> localisations,
			String defString)
	{
		String ret = defString;
		// Null or empty locales or localisations return defString without any lookup.
		if ( null != locs && !locs.isEmpty() && null != localisations && !localisations.isEmpty() )
		{
			for ( Locale loc : locs )
			{
				// containsKey is used rather than a null check on get, so a locale mapped to null
				// still ends the search and yields null.
				if ( localisations.containsKey( loc ) )
				{
					ret = localisations.get( loc );
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * A convenience methods that returns a single localised message for a given
	 * locale without any fall back.
	 *
	 * @param msgKey
	 *                               the bundle lookup key of the message
	 * @param bundleName
	 *                               the name of the bundle (as used for lookups by
	 *                                 the user interface)
	 * @param locale
	 *                               the requested preferred locale
	 * @param localisingClass
	 *                               the class to retrieve the bundle from
	 * @param args
	 *                               the arguments used to format the localised
	 *                                 message, may be null or empty
	 * @return the localised and formatted message
	 */
	public static String getLocalisedMessage(String msgKey, String bundleName, Locale locale,
			Class<?> localisingClass, Object... args)
	{
		ArgChecks.notEmpty( msgKey, "msgKey" );
		ArgChecks.notEmpty( bundleName, "bundleName" );
		ArgChecks.notNull( locale, "locale" );
		ArgChecks.notNull( localisingClass, "localisingClass" );

		ResourceBundle.Control control;
		// '1.9' is met by any current version from 9 on and by no 1.8.x: '1.8.0_202' compares 8
		// against 9 and is lower. From 9 on, properties bundles are read as UTF-8 by default. The
		// no-fallback control skips the default locale but still walks the parent chain up to the
		// root bundle.
		if ( JavaVersion.getCurrent().satisfiesMinimumVersion( "1.9" ) )
		{
			control = ResourceBundle.Control.getNoFallbackControl(
				ResourceBundle.Control.FORMAT_DEFAULT );
		}
		else
		{
			control = new Utf8ResourceBundleControl( true );
		}

		ClassLoader classLoader = localisingClass.getClassLoader();
		ResourceBundle bundle = ResourceBundle.getBundle(
			bundleName, locale, classLoader, control );
		// Throws MissingResourceException if no bundle in the chain has the key.
		String ret = bundle.getString( msgKey );
		// Formatting happens only with arguments, so a message holding '%' is returned verbatim
		// when none are given.
		if ( null != args && 0 < args.length )
		{
			ret = String.format( locale, ret, args );
		}

		return ret;
	}


	/**
	 * Fills the given localised message with the given message key (without any
	 * fall back). If no localised message map is provided, a new one is created. A HashMap
	 * is used to store the messages.
	 * <p>
	 * If no root message is contained in the given locales to search for messages,
	 * the root message is filled in accordingly.
	 * <p>
	 * Note, that the localised messages overwrite each other for equal locales, as
	 * they are added to the map ascending to their {@linkplain List order in the
	 * given list}.
	 *
	 * @param localisedMessage
	 *                               a localised message map to fill (may be
	 *                                 <code>null</code>, in which case a new one
	 *                                 is created)
	 * @param msgKey
	 *                               the bundle lookup key of the message
	 * @param bundleName
	 *                               the name of the bundle (as used for lookups by
	 *                                 the user interface)
	 * @param locales
	 *                               the preferred locales to retrieve the message
	 *                                 for (must not be <code>null</code>)
	 * @param localisingClass
	 *                               the class to retrieve the bundle from
	 * @param args
	 *                               the arguments used to format the localised
	 *                                 message, may be null or empty
	 * @return the localised message map
	 */
	public static Map<Locale, String> fillLocalisedMessage(Map<Locale, String> localisedMessage, String msgKey,
			String bundleName, List<Locale> locales, Class<?> localisingClass, Object... args)
	{
		ArgChecks.notEmpty( msgKey, "msgKey" );
		ArgChecks.notEmpty( bundleName, "bundleName" );
		ArgChecks.notNull( locales, "locales" );
		ArgChecks.notNull( localisingClass, "localisingClass" );

		if ( null == localisedMessage )
		{
			localisedMessage = new HashMap<Locale, String>();
		}

		ResourceBundle.Control control;
		if ( JavaVersion.getCurrent().satisfiesMinimumVersion( "1.9" ) )
		{
			control = ResourceBundle.Control.getNoFallbackControl(
				ResourceBundle.Control.FORMAT_DEFAULT );
		}
		else
		{
			control = new Utf8ResourceBundleControl( true );
		}

		ClassLoader classLoader = localisingClass.getClassLoader();
		for ( Locale locale : locales )
		{
			ResourceBundle bundle = ResourceBundle.getBundle(
				bundleName, locale, classLoader, control );
			String locMsg = bundle.getString( msgKey );
			if ( null != args && 0 < args.length )
			{
				locMsg = String.format( locale, locMsg, args );
			}
			// The key is the locale of the bundle actually found, not the requested one. Asking
			// for de_DE when only a de bundle exists stores the message under de, and requests
			// resolving to the same bundle overwrite each other, the later one winning.
			localisedMessage.put( bundle.getLocale(), locMsg );
		}

		// The root entry is added only when the list lacks the root locale, and it is formatted
		// with the root locale.
		if ( !locales.contains( Locale.ROOT ) )
		{
			Locale locale = Locale.ROOT;
			ResourceBundle bundle = ResourceBundle.getBundle(
				bundleName, locale, classLoader, control );
			String locMsg = bundle.getString( msgKey );
			if ( null != args && 0 < args.length )
			{
				locMsg = String.format( locale, locMsg, args );
			}
			localisedMessage.put( bundle.getLocale(), locMsg );
		}

		return localisedMessage;
	}


	/**
	 * Attempts to find the "best" match for a target locale in a set of available
	 * locales. This is e.g. useful when the {@link #getFallbackSequence(Locale...)}
	 * does not return any match. To rank matches, only language, country and variant
	 * are used, other properties are ignored.
	 *
	 * @param targetLocale
	 *                                the target locale to find a match for
	 * @param availableLocales
	 *                                the collection of target locales to find a best
	 *                                  match in
	 * @return the best match, if any
	 */
	public static Locale findBestMatch(Locale targetLocale, Collection<Locale> availableLocales)
	{
		Locale ret = null;

		int matchQuality = 0;
		String tLang = targetLocale.getLanguage();
		String tCountry = targetLocale.getCountry();
		String tVar = targetLocale.getVariant();
		for ( Locale current : availableLocales )
		{
			int cQuality = 0;
			// Country and variant count only after a language match, so a candidate of another
			// language scores 0 and is never chosen. null is returned when no language matches.
			if ( tLang.equals( current.getLanguage() ) )
			{
				// language matches have a weight of 4
				cQuality += 4;
				if ( tCountry.equals( current.getCountry() ) )
				{
					// country matches have a weight of 2
					cQuality += 2;
				}
				if ( tVar.equals( current.getVariant() ) )
				{
					// variant matches have a weight of 1
					cQuality += 1;
				}
			}
			// Strictly greater keeps the earlier of equally good candidates. For target de_DE and
			// [de, de_AT, de_DE]: de scores 5 because both variants are empty, de_AT also scores 5
			// and loses the tie, and de_DE scores 7 and stops the search.
			if ( cQuality > matchQuality )
			{
				// the maximum rating is 7 -> that's a perfect match, so stop
				ret = current;
				matchQuality = cQuality;
				if ( cQuality >= 7 )
				{
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns a human-readable representation of the specified locale.
	 *
	 * @param locale
	 *                                 the locale to be represented as a label
	 * @return string containing the label
	 */
	public static String getLocaleLabel(Locale locale)
	{
		String text;
		// Display names use the default display locale, so Locale.GERMANY under an English default
		// reads 'German (Germany) [de_DE]'.
		if ( StringTools.hasValue( locale.getDisplayCountry() ) )
		{
			text = "%s (%s) [%s]";
			text = String.format( text, locale.getDisplayLanguage(), locale.getDisplayCountry(),
					locale.toString() );
		}
		else
		{
			text = "%s [%s]";
			text = String.format( text, locale.getDisplayLanguage(), locale.toString() );
		}
		return text;
	}

	private LocaleTools()
	{}
}
