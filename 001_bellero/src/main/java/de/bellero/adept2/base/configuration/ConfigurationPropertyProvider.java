/*
 * Turns a flat property map into configuration settings: the configuration locations, whether
 * runtime configuration uses the default data source, a writable runtime configuration directory
 * and three boolean switches. injectDefaultConfDir runs inside the super call, so a "./conf"
 * default is in the map before the parent constructor receives it. initialiseProperties reads the
 * map and fills the fields, and parseConfDirs splits the location list around a "$" marker. After
 * the super call, the constructor keeps bundleConfigSubdir only if loadBundleConfig is true, and
 * applies its data source argument only when the property is absent.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConfigurationPropertyProvider extends PropertyProvider
{

	/**
	 * All configuration locations, in reverse of their written order with "$" markers removed; an
	 * unmodifiable list.
	 */
	private List< URL >				confDirs;

	/**
	 * Entries written after the last "$" marker, in reversed order; empty when the property has no
	 * marker.
	 */
	private List< URL >				beforeConfDirs;

	/**
	 * Entries written before the last "$" marker, in reversed order; holds every entry when there
	 * is no marker.
	 */
	private List< URL >				afterConfDirs;

	/**
	 * Taken from the property when it has a value, otherwise from the constructor argument.
	 */
	private boolean					useDefaultDsForRuntimeConf;

	private File					rtConfDir;
	private boolean                 loadBundleConfig;
	/**
	 * Holds the subdirectory argument only when bundle loading is enabled, otherwise null.
	 */
	private final String			bundleConfigSubdir;

	private boolean					debugConfig;
	
	private boolean					keepLogHandler;

	// ===========================================================================

	public ConfigurationPropertyProvider(Map< String, String > properties) throws ConfigurationException
	{
		// Uses the "./conf" fallback, an empty bundle subdirectory and false for the default data
		// source.
		this( properties, true, false );
	}

	public ConfigurationPropertyProvider(Map< String, String > properties, String bundleConfigSubdir) throws ConfigurationException
	{
		this( properties, true, bundleConfigSubdir, false );
	}
	
	public ConfigurationPropertyProvider(Map< String, String > properties, String bundleConfigSubdir, boolean defaultDsForRtConf) throws ConfigurationException
	{
		this( properties, true, bundleConfigSubdir, defaultDsForRtConf );
	}

	// ===========================================================================

	public ConfigurationPropertyProvider(Map< String, String > properties, boolean useDefaultConfDir, boolean defaultDsForRtConf)
			throws ConfigurationException
	{
		this( properties, useDefaultConfDir, "", defaultDsForRtConf );
	}

	public ConfigurationPropertyProvider(Map< String, String > properties, boolean useDefaultConfDir, String bundleConfigSubdir, boolean defaultDsForRtConf)
			throws ConfigurationException
	{
		// injectDefaultConfDir can only run before the parent constructor by being nested in the
		// super call. It may write "./conf" into the caller's own map.
		super( injectDefaultConfDir( useDefaultConfDir, properties ) );
		// Reads loadBundleConfig as initialiseProperties left it; if it is false, the subdirectory
		// argument is discarded and the getter returns null.
		if (this.loadBundleConfig) {
            this.bundleConfigSubdir = bundleConfigSubdir;
		} else {
            this.bundleConfigSubdir = null;
		}
		// The argument applies only when the property is absent; otherwise the value parsed in
		// initialiseProperties stands.
		if ( !StringTools.hasValue( properties.get( "arflow.configuration.runtime.defaultdatasource" ) ) )
		{
			this.useDefaultDsForRuntimeConf = defaultDsForRtConf;
		}
	}

	// ===========================================================================

	public List< URL > getConfDirs()
	{
		return this.confDirs;
	}

	public List< URL > getBeforeConfDirs()
	{
		return this.beforeConfDirs;
	}
	
	public List< URL > getAfterConfDirs()
	{
		return this.afterConfDirs;
	}

	public boolean getUseDefDsForRtConf()
	{
		return this.useDefaultDsForRuntimeConf;
	}

	public File getRuntimeConfDir()
	{
		return this.rtConfDir;
	}

	public String getBundleConfigSubdir()
	{
		return this.bundleConfigSubdir;
	}

	public boolean getDebugConfig() { return debugConfig; }

	public boolean getKeepLogHandler() { return keepLogHandler; }

	// ===========================================================================

	@Override
	protected void initialiseProperties(Map< String, String > properties) throws ConfigurationException
	{
		super.initialiseProperties( properties );

        // arflow.confurl wins and is split on ";". Only when it has no value is arflow.confdir
        // used, split on the platform path separator; for example "a:b" on Unix gives two entries.
        String propertyName = "arflow.confurl";
        String propertyValue = properties.get( propertyName );
        String separator = ";";
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyName = "arflow.confdir";
            propertyValue = properties.get( propertyName );
            separator = File.pathSeparator;
        }
		String[] confs = ConfigurationTools.parseCSVString( propertyValue, separator );
		this.confDirs = parseConfDirs( confs );

		propertyName = "arflow.configuration.runtime.defaultdatasource";
		propertyValue = properties.get( propertyName );
		// The flag is set here only when the property has a value; otherwise the constructor sets
		// it from its argument.
		if ( StringTools.hasValue( propertyValue ) )
		{
			this.useDefaultDsForRuntimeConf = Boolean.parseBoolean( propertyValue );
		}

		propertyName = "arflow.confdir.runtime";
		propertyValue = properties.get( propertyName );
		if ( !StringTools.hasValue( propertyValue ) )
		{
			// With no explicit runtime directory, the path becomes "<arflow.datadir>/rtConf",
			// using the substituted value of arflow.datadir.
			propertyValue = String.format( "%s/rtConf", getSubstitutedVariables().get( "arflow.datadir" ) );
		}
		this.rtConfDir = FileTools.getDir( propertyValue, true );
		try
		{
			// A null or unwritable directory stops configuration with a ConfigurationException. A
			// SecurityException from canWrite is wrapped the same way.
			if ( ( this.rtConfDir == null ) || !this.rtConfDir.canWrite() )
			{
				String msg = "The runtime configuration directory '%s' ('%s') is not a valid writable directory.";
				throw new ConfigurationException( String.format( msg, this.rtConfDir, propertyValue ) );
			}
		}
		catch (SecurityException se)
		{
			String msg = "Cannot access the runtime configuration directory '%s' ('%s').";
			throw new ConfigurationException( String.format( msg, this.rtConfDir.getPath(), propertyValue ), se );
		}

        // The three switches below default to false when their property has no value.
        // Boolean.parseBoolean also gives false for any text other than "true" in any case.
        propertyName = "arflow.configuration.bundle";
        propertyValue = properties.get( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = Boolean.FALSE.toString();
        }
        this.loadBundleConfig = Boolean.parseBoolean( propertyValue );

        propertyName = "arflow.debug.configuration";
        propertyValue = properties.get( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = Boolean.FALSE.toString();
        }
        this.debugConfig = Boolean.parseBoolean( propertyValue );
        
        propertyName = "arflow.logging.keephandler";
        propertyValue = properties.get( propertyName );
        if ( !StringTools.hasValue( propertyValue ) )
        {
            propertyValue = Boolean.FALSE.toString();
        }
        this.keepLogHandler = Boolean.parseBoolean( propertyValue );
	}

	// ===========================================================================

	protected List< URL > parseConfDirs(String[] confs)
	{
		// Arrays.asList is backed by confs, so this reversal also reverses the caller's array in
		// place.
		List< String > dirs = Arrays.asList( confs );
		Collections.reverse( dirs );

		List< URL > ret = new ArrayList<>( dirs.size() );
		List< URL > before = new ArrayList<>( dirs.size() );
		List< URL > after = new ArrayList<>( dirs.size() );
		List< URL > curr = before;
		for (int i = 0; i < dirs.size(); i++)
		{
			final String confUrl = dirs.get( i );
			// Each "$" entry is skipped and switches the target to after; any later marker changes
			// nothing.
			if ( "$".equals( confUrl ) )
			{
				curr = after;
				continue;
			}
			final URL url = FileTools.pathPropertyToURL( confUrl, logger );
			ret.add( url );
			curr.add( url );
		}
		// With no marker every entry sits in before, so the lists are swapped: before ends empty
		// and after holds all. Example: "a;$;b" reverses to b,$,a, giving before [b], after [a]
		// and a result of [b,a].
		if ( curr == before )
		{
			before = after;
			after = curr;
		}
		this.beforeConfDirs = Collections.unmodifiableList( before );
		this.afterConfDirs = Collections.unmodifiableList( after );
		return Collections.unmodifiableList( ret );
	}

	// ===========================================================================

	protected static Map< String, String > injectDefaultConfDir(boolean useDefaultConfDir, Map< String, String > properties)
	{
		String propertyName = "arflow.confurl";
		String propertyValue = properties.get( propertyName );
		// "./conf" is written only when both location keys lack a value and the default is wanted.
		// In that case the passed map must accept put; the same map is returned.
		if ( ( propertyValue == null ) || ( propertyValue.length() <= 0 ) )
		{
			propertyName = "arflow.confdir";
			propertyValue = properties.get( propertyName );
			if ( ( ( propertyValue == null ) || ( propertyValue.length() <= 0 ) ) && useDefaultConfDir )
			{
				properties.put( propertyName, "./conf" );
			}
		}
		return properties;
	}

	// ===========================================================================

}
