package de.bellero.adept2.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A {@link ResourceBundle.Control} that reads properties bundles as UTF-8.
 */
public class Utf8ResourceBundleControl extends ResourceBundle.Control
{
	/** Whether the lookup skips the bundle of the default locale. */
	private final boolean noFallback;

	/**
	 * Creates a control that falls back to the default locale.
	 */
	public Utf8ResourceBundleControl()
	{
		this( false );
	}

	/**
	 * @param noFallback whether the lookup skips the bundle of the default locale (the parent chain up to
	 *            the root bundle is still walked)
	 */
	public Utf8ResourceBundleControl( boolean noFallback )
	{
		this.noFallback = noFallback;
	}

	@Override
	public Locale getFallbackLocale( String baseName, Locale locale )
	{
		return noFallback ? null : super.getFallbackLocale( baseName, locale );
	}

	@Override
	public ResourceBundle newBundle( String baseName, Locale locale, String format, ClassLoader loader, boolean reload )
			throws IllegalAccessException, InstantiationException, IOException
	{
		if ( !"java.properties".equals( format ) )
		{
			return super.newBundle( baseName, locale, format, loader, reload );
		}
		String resourceName = toResourceName( toBundleName( baseName, locale ), "properties" );
		URL url = loader.getResource( resourceName );
		if ( url == null )
		{
			return null;
		}
		URLConnection connection = url.openConnection();
		connection.setUseCaches( !reload );
		try ( InputStream in = connection.getInputStream() )
		{
			return new PropertyResourceBundle( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
		}
	}
}
