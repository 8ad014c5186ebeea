/*
 * Collects configuration properties for a web application and hands them to
 * ConfigurationPropertyProvider with its one-argument defaults. Each listed arflow key comes from
 * the init parameter of that name, or from the JVM system property when the init parameter has no
 * value. os.name is taken from the system properties alone. The two getProperties overloads repeat
 * the same key list and differ only in reading a ServletConfig or a ServletContext.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.StringTools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigurationPropertyProvider extends ConfigurationPropertyProvider
{

	/**
	 * Reads the init parameters of one servlet. The parent's "./conf" fallback and false data
	 * source argument apply.
	 */
	public ServletConfigurationPropertyProvider(ServletConfig config) throws ConfigurationException
	{
		super( getProperties( config ) );
	}

	// ===========================================================================

	public ServletConfigurationPropertyProvider(ServletContext context) throws ConfigurationException
	{
		super( getProperties( context ) );
	}

	// ===========================================================================

	protected static Map< String, String > getProperties(ServletConfig config)
	{
		Map< String, String > ret = new HashMap<>( 9 );

		// os.name has no init parameter override.
		String propertyName = "os.name";
		String propertyValue = System.getProperty( propertyName );
		ret.put( propertyName, propertyValue );

		// A key that is neither an init parameter nor a system property is stored with a null
		// value, not left out.
		propertyName = "arflow.logdir";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.datadir";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.libdir";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );
		
		propertyName = "arflow.useSunSecProvider";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		// Both location keys are copied. The parent uses arflow.confurl first and reads
		// arflow.confdir only when arflow.confurl has no value.
		propertyName = "arflow.confurl";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );
		
		propertyName = "arflow.confdir";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		// If this ends up without a value, the parent uses its constructor argument, which is
		// false for this class.
		propertyName = "arflow.configuration.runtime.defaultdatasource";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		// Without a value here, the parent derives the runtime directory from the arflow.datadir
		// read above.
		propertyName = "arflow.confdir.runtime";
		propertyValue = config.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

        // These three switches are parsed as booleans by the parent and become false when unset.
        propertyName = "arflow.configuration.bundle";
        propertyValue = config.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );

        propertyName = "arflow.debug.configuration";
        propertyValue = config.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );

        propertyName = "arflow.logging.keephandler";
        propertyValue = config.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );
        
		// The map holds every key above, even those whose value is null.
		return ret;
	}

	// ===========================================================================

	protected static Map< String, String > getProperties(ServletContext context)
	{
		Map< String, String > ret = new HashMap<>( 9 );

		// As in the other overload, os.name comes only from the system properties.
		String propertyName = "os.name";
		String propertyValue = System.getProperty( propertyName );
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.logdir";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.datadir";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.libdir";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );
		
		propertyName = "arflow.useSunSecProvider";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		// When both location keys have values, the parent uses arflow.confurl.
		propertyName = "arflow.confurl";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.confdir";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		propertyName = "arflow.configuration.runtime.defaultdatasource";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

		// An unset runtime directory makes the parent use the rtConf folder under arflow.datadir.
		propertyName = "arflow.confdir.runtime";
		propertyValue = context.getInitParameter( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			propertyValue = System.getProperty( propertyName );
		}
		ret.put( propertyName, propertyValue );

        propertyName = "arflow.configuration.bundle";
        propertyValue = context.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );

        propertyName = "arflow.debug.configuration";
        propertyValue = context.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );

        // Last key read; a new key needs the same lookup in the ServletConfig overload.
        propertyName = "arflow.logging.keephandler";
        propertyValue = context.getInitParameter( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = System.getProperty( propertyName );
        }
        ret.put( propertyName, propertyValue );
        
		return ret;
	}

	// ===========================================================================

}
