package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.configuration2.Configuration;

/**
 * Provides the licence and the activation set in the licence manager's configuration, as Base64-encoded UTF-8 XML
 * under {@link DefaultLicenceManager#CONF_LICENCE_BASE64} and {@link DefaultLicenceManager#CONF_ACTIVATION_DATA_BASE64}.
 * {@link LicenceLoader} reads it like any other provider, through {@link #getLicence()} and
 * {@link #getActivationData()}.
 */
public class ConfigurationLicenceProvider
{
	private final Configuration configuration;

	public ConfigurationLicenceProvider( Configuration configuration )
	{
		this.configuration = configuration;
	}

	/**
	 * @return the licence XML, <code>null</code> if none is set
	 * @throws IllegalArgumentException
	 *             if the value is no Base64
	 */
	public InputStream getLicence()
	{
		return decode( DefaultLicenceManager.CONF_LICENCE_BASE64 );
	}

	/**
	 * @return the activation XML, <code>null</code> if none is set
	 * @throws IllegalArgumentException
	 *             if the value is no Base64
	 */
	public InputStream getActivationData()
	{
		return decode( DefaultLicenceManager.CONF_ACTIVATION_DATA_BASE64 );
	}

	private InputStream decode( String key )
	{
		String value = configuration.getString( key );
		return StringTools.hasValue( value ) ? new ByteArrayInputStream( Base64.getMimeDecoder().decode( value.trim() ) ) : null;
	}
}
