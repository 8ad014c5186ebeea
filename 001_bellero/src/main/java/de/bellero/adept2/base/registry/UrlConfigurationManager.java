package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.configuration2.interpol.Lookup;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * <p>
 * Loads the configuration of the platform and configures the registries and services created from it.
 * </p>
 * <p>
 * The configuration is read from the <code>*.properties</code> files of the configuration directories that the
 * {@link ConfigurationPropertyProvider} gives (files of a directory in the order of their names; a URL that is no
 * directory names one file). A directory given earlier in <code>arflow.confdir</code> (or
 * <code>arflow.confurl</code>) overrides one given later. With bundle configuration switched on, the sub-directory
 * of each configuration directory for the bundle configuration is read between the directories after the
 * <code>$</code> entry and those before it. The files of the runtime configuration directory override all others.
 * Lists are comma-separated.
 * </p>
 * <p>
 * Values may refer to <code>${arflow:&lt;name&gt;}</code>: a start parameter from
 * {@link ConfigurationPropertyProvider#getSubstitutedVariables()} (such as <code>arflow.datadir</code>) or, failing
 * that, another key of the configuration (such as <code>confVar.&lt;name&gt;</code>).
 * </p>
 * <p>
 * Before a component is created from the configuration, {@link #configure(Class, Configuration)} puts in the
 * defaults of its {@link ConfigurationDescription}, checks its required keys and runs its validators. A component
 * that takes an injected <code>javax.sql.DataSource</code> under the key <code>DataSource</code> (a data source
 * service) gets one made from its keys <code>DataSource.URL</code> (a PostgreSQL JDBC URL) and
 * <code>DataSource.User</code>, unless an object is already there.
 * </p>
 */
public class UrlConfigurationManager
{
	/** The prefix of the variables in configuration values. */
	public static final String VARIABLE_PREFIX = "arflow";

	protected final Logger logger = LoggerTools.getLogger( UrlConfigurationManager.class );

	private final ConfigurationPropertyProvider propertyProvider;

	private final Map<String, String> variables;

	private final Configuration rootConfiguration;

	/**
	 * Loads the configuration from the directories of the start parameters.
	 *
	 * @throws ConfigurationException
	 *             if a configuration file cannot be read
	 */
	public UrlConfigurationManager( ConfigurationPropertyProvider propertyProvider ) throws ConfigurationException
	{
		this.propertyProvider = ArgChecks.notNull( propertyProvider, "propertyProvider" );
		this.variables = propertyProvider.getSubstitutedVariables();
		BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		for ( URL location : getLocations( propertyProvider ) )
		{
			load( location, conf, propertyProvider.getDebugConfig() );
		}
		this.rootConfiguration = conf;
		installLookup( conf );
	}

	/**
	 * Uses a configuration made in code, e.g. by an embedding program.
	 *
	 * @param variables
	 *            the variables for <code>${arflow:&lt;name&gt;}</code>
	 */
	public UrlConfigurationManager( Configuration rootConfiguration, Map<String, String> variables )
	{
		this.propertyProvider = null;
		this.variables = Collections.unmodifiableMap( variables );
		this.rootConfiguration = ArgChecks.notNull( rootConfiguration, "rootConfiguration" );
		installLookup( rootConfiguration );
	}

	/**
	 * @return the configuration of the root registry
	 */
	public Configuration getRootConfiguration()
	{
		return rootConfiguration;
	}

	/**
	 * @return the start parameters, <code>null</code> if the configuration was made in code
	 */
	public ConfigurationPropertyProvider getPropertyProvider()
	{
		return propertyProvider;
	}

	/**
	 * Configures and creates a registry, which has a constructor
	 * <code>(UrlConfigurationManager, Configuration, Registry)</code>. An {@link InstanceToInstanceRegistry} gets its
	 * configuration through {@link InstanceToInstanceRegistry#renewConfiguration(Configuration)} once created.
	 *
	 * @param parent
	 *            the registry above it, <code>null</code> for the root registry
	 * @throws ConfigurationException
	 *             if the configuration is not valid or the registry cannot be created
	 */
	public <R> R createRegistry( Class<R> registryClass, Configuration configuration, Registry parent )
			throws ConfigurationException
	{
		configure( registryClass, configuration );
		R ret;
		try
		{
			Constructor<R> ctor = registryClass.getConstructor( UrlConfigurationManager.class, Configuration.class,
					Registry.class );
			ret = ctor.newInstance( this, configuration, parent );
		}
		catch ( InvocationTargetException ite )
		{
			if ( ite.getCause() instanceof ConfigurationException )
			{
				throw (ConfigurationException) ite.getCause();
			}
			throw new ConfigurationException( "The registry " + registryClass.getName() + " cannot be created.", ite.getCause() );
		}
		catch ( ReflectiveOperationException roe )
		{
			throw new ConfigurationException( "The registry " + registryClass.getName() + " cannot be created.", roe );
		}
		if ( ret instanceof InstanceToInstanceRegistry )
		{
			( (InstanceToInstanceRegistry) ret ).renewConfiguration( configuration );
		}
		return ret;
	}

	/**
	 * Prepares the configuration of a component for its class: for the class and each superclass with a
	 * {@link ConfigurationDescription}, puts in the default values of missing keys, checks that the required keys
	 * have values and runs the validator. Before that, it puts in the data source of <code>DataSource.URL</code> (see
	 * the class description). A subclass's default wins over its superclass's; a validator is skipped
	 * when a validator of a subclass of it has already run.
	 *
	 * @throws ConfigurationException
	 *             if a required key has no value (naming the key) or a validator rejects the configuration
	 */
	public void configure( Class<?> componentClass, Configuration configuration ) throws ConfigurationException
	{
		if ( configuration.getProperty( "DataSource" ) == null
				&& ConfigurationTools.propertyValuePresent( configuration, "DataSource.URL" ) )
		{
			configuration.setProperty( "DataSource", JDBCTools.createDataSource( configuration.getString( "DataSource.URL" ),
					configuration.getString( "DataSource.User" ) ) );
		}
		List<ConfigurationValidator> validators = new ArrayList<>();
		for ( Class<?> c = componentClass; c != null; c = c.getSuperclass() )
		{
			ConfigurationDescription description = c.getDeclaredAnnotation( ConfigurationDescription.class );
			if ( description == null )
			{
				continue;
			}
			for ( Property property : description.properties() )
			{
				String key = property.name();
				if ( property.documentationOnly() || key.contains( "<" ) )
				{
					continue;
				}
				if ( !ConfigurationTools.propertyValuePresent( configuration, key ) )
				{
					if ( !property.defaultNull() && !property.defaultValue().isEmpty() )
					{
						configuration.setProperty( key, property.defaultValue() );
					}
					else if ( property.isRequired() )
					{
						String msg = "The required configuration key '%s' of %s has no value.";
						throw new ConfigurationException( String.format( msg, key, componentClass.getName() ) );
					}
				}
			}
			Class<? extends ConfigurationValidator> validatorClass = description.validator();
			boolean covered = validatorClass == ConfigurationValidator.class;
			for ( ConfigurationValidator done : validators )
			{
				covered |= validatorClass.isInstance( done );
			}
			if ( !covered )
			{
				try
				{
					ConfigurationValidator validator = validatorClass.getDeclaredConstructor().newInstance();
					validator.check( configuration );
					validators.add( validator );
				}
				catch ( ReflectiveOperationException roe )
				{
					throw new ConfigurationException( "The validator " + validatorClass.getName() + " cannot be created.", roe );
				}
			}
		}
	}

	/**
	 * Told by a registry when the default data source may have become available. The runtime configuration stays
	 * in the runtime configuration directory; with <code>arflow.configuration.runtime.defaultdatasource</code> set
	 * this is logged, since no storage of it in a data source exists.
	 *
	 * @param force
	 *            whether the registry asks again although it has told before
	 */
	public void notifyDataSource( boolean force )
	{
		if ( propertyProvider != null && propertyProvider.getUseDefDsForRtConf() && logger.isLoggable( Level.INFO ) )
		{
			logger.info( String.format( "The runtime configuration is kept in '%s', not in the default data source.",
					propertyProvider.getRuntimeConfDir() ) );
		}
	}

	// The locations from the lowest to the highest precedence.
	private static List<URL> getLocations( ConfigurationPropertyProvider pp ) throws ConfigurationException
	{
		List<URL> ret = new ArrayList<>( pp.getBeforeConfDirs() );
		String subdir = pp.getBundleConfigSubdir();
		if ( subdir != null && !subdir.isEmpty() )
		{
			for ( URL dir : pp.getConfDirs() )
			{
				try
				{
					ret.add( new URL( dir, subdir.endsWith( "/" ) ? subdir : subdir + "/" ) );
				}
				catch ( MalformedURLException mue )
				{
					throw new ConfigurationException( "The bundle configuration directory '" + subdir + "' is not valid.", mue );
				}
			}
		}
		ret.addAll( pp.getAfterConfDirs() );
		try
		{
			ret.add( pp.getRuntimeConfDir().toURI().toURL() );
		}
		catch ( MalformedURLException mue )
		{
			throw new ConfigurationException( "The runtime configuration directory is not valid.", mue );
		}
		return ret;
	}

	// Copies the keys of the location's files into the configuration, overriding those already there.
	private void load( URL location, Configuration target, boolean debug ) throws ConfigurationException
	{
		List<URL> files = new ArrayList<>();
		File dir = null;
		if ( "file".equals( location.getProtocol() ) )
		{
			try
			{
				dir = new File( location.toURI() );
			}
			catch ( URISyntaxException | IllegalArgumentException e )
			{
				throw new ConfigurationException( "The configuration location '" + location + "' is not valid.", e );
			}
		}
		if ( dir != null && !dir.exists() )
		{
			logger.warning( "The configuration location '" + dir + "' does not exist." );
		}
		else if ( dir != null && dir.isDirectory() )
		{
			File[] children = dir.listFiles( ( d, name ) -> name.endsWith( ".properties" ) );
			Arrays.sort( children );
			for ( File child : children )
			{
				try
				{
					files.add( child.toURI().toURL() );
				}
				catch ( MalformedURLException mue )
				{
					throw new ConfigurationException( "The configuration file '" + child + "' is not valid.", mue );
				}
			}
		}
		else
		{
			files.add( location );
		}
		for ( URL file : files )
		{
			PropertiesConfiguration props = new PropertiesConfiguration();
			props.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
			try
			{
				new FileHandler( props ).load( file );
			}
			catch ( org.apache.commons.configuration2.ex.ConfigurationException | ConfigurationRuntimeException ce )
			{
				throw new ConfigurationException( "The configuration file '" + file + "' cannot be read.", ce );
			}
			for ( Iterator<String> keys = props.getKeys(); keys.hasNext(); )
			{
				String key = keys.next();
				target.setProperty( key, props.getProperty( key ) );
			}
			logger.log( debug ? Level.INFO : Level.FINE, "Read the configuration file " + file );
		}
	}

	// Resolves ${arflow:name} from the variables, else from the configuration itself.
	private void installLookup( Configuration configuration )
	{
		Lookup lookup = name -> {
			Object ret = variables.get( name );
			if ( ret == null && configuration.containsKey( name ) )
			{
				ret = configuration.getString( name );
			}
			return ret;
		};
		configuration.getInterpolator().registerLookup( VARIABLE_PREFIX, lookup );
	}
}
