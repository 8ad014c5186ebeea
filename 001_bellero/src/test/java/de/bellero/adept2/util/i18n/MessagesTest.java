/*
 * Loads one bundle of test messages for English and German through one shared cache and checks
 * argument formatting and that a missing key reads as !missing!. It also checks that the fallback
 * sequence tries a second preferred locale before the root text.
 */
package de.bellero.adept2.util.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.util.LocaleTools;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest
{
	@Test
	void messagesInTwoLocales()
	{
		MessagesCache cache = new MessagesCache( "de.bellero.adept2.util.i18n.TestMessages", getClass().getClassLoader() );
		Messages english = cache.forLocale( Locale.ENGLISH );
		Messages german = cache.forLocale( Locale.GERMAN );
		assertEquals( "3 files copied", english.getFormattedString( "copied", 3 ) );
		assertEquals( "3 Dateien kopiert", german.getFormattedString( "copied", 3 ) );
		assertEquals( "Grüße", german.getString( "greeting" ) );
		assertEquals( "!missing!", german.getString( "missing" ) );
	}

	@Test
	void aTextOfTheSecondPreferredLocaleComesBeforeTheRootText()
	{
		// The map has no text for Germany or German, so the English entry is chosen before the
		// root one.
		assertEquals( "english", LocaleTools.getLocalisedString( LocaleTools.getFallbackSequence( Locale.GERMANY, Locale.ENGLISH ),
				Map.of( Locale.ROOT, "root", Locale.ENGLISH, "english" ) ) );
	}
}
