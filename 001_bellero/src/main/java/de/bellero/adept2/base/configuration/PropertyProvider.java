package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The start parameters of the platform. It keeps the variables that configuration values may refer to as
 * <code>${arflow:&lt;name&gt;}</code>: every given <code>arflow.*</code> parameter and <code>os.name</code>, with
 * defaults for the data, log and library directories.
 */
public class PropertyProvider
{
	/** The data directory when none is given. */
	public static final String DEFAULT_DATA_DIR = "./data";

	protected final Logger logger = LoggerTools.getLogger( getClass() );

	private final Map<String, String> substitutedVariables = new HashMap<>();

	/**
	 * Reads the parameters through {@link #initialiseProperties(Map)}.
	 *
	 * @throws ConfigurationException
	 *             if a parameter is not valid
	 */
	public PropertyProvider( Map<String, String> properties ) throws ConfigurationException
	{
		initialiseProperties( properties );
	}

	/**
	 * Reads the parameters. Subclasses read their own after calling this.
	 *
	 * @throws ConfigurationException
	 *             if a parameter is not valid
	 */
	protected void initialiseProperties( Map<String, String> properties ) throws ConfigurationException
	{
		for ( Map.Entry<String, String> entry : properties.entrySet() )
		{
			if ( entry.getKey().startsWith( "arflow." ) && entry.getValue() != null )
			{
				substitutedVariables.put( entry.getKey(), entry.getValue() );
			}
		}
		substitute( properties, "os.name", System.getProperty( "os.name" ) );
		String dataDir = substitute( properties, "arflow.datadir", DEFAULT_DATA_DIR );
		substitute( properties, "arflow.logdir", dataDir + "/log" );
		substitute( properties, "arflow.libdir", "./lib" );
	}

	// Puts the parameter, or the default when it has no value, and returns what was put.
	private String substitute( Map<String, String> properties, String name, String defaultValue )
	{
		String value = properties.get( name );
		if ( !StringTools.hasValue( value ) )
		{
			value = defaultValue;
		}
		substitutedVariables.put( name, value );
		return value;
	}

	/**
	 * @return the variables for <code>${arflow:&lt;name&gt;}</code>
	 */
	public Map<String, String> getSubstitutedVariables()
	{
		return Collections.unmodifiableMap( substitutedVariables );
	}
}
