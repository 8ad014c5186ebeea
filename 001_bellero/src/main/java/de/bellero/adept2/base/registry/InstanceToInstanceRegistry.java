package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * A registry of plain objects (such as model factories) that hands each requesting instance the object of a type
 * that this instance uses. Its configuration declares:
 * </p>
 *
 * <pre>
 * Components.&lt;Type&gt;                    the interface of the objects of the type (required for each type)
 * Instances.&lt;Type&gt;                     the instances of the type; without it the one instance is named like the type
 * &lt;Instance&gt;.Implementation            the class of the instance, or the object itself
 * &lt;RequestingInstance&gt;.&lt;Type&gt;         the instance of the type the requesting instance uses (default: the first)
 * </pre>
 * <p>
 * An implementation class has a public constructor taking the instance's configuration (the keys below
 * <code>&lt;Instance&gt;.</code>) or one without arguments. Objects are created on first request and kept until the
 * configuration is renewed or the registry is shut down.
 * </p>
 */
public class InstanceToInstanceRegistry
{
	protected final Logger logger = LoggerTools.getLogger( getClass() );

	/** The configuration manager that created this registry, may be <code>null</code>. */
	protected final UrlConfigurationManager confMgr;

	/** The registry above this one, may be <code>null</code>. */
	protected final Registry registry;

	private Configuration configuration;

	// instance name -> created object; guarded by this
	private final Map<String, Object> usedObjects = new HashMap<>();

	/**
	 * Creates the registry and authenticates it.
	 *
	 * @throws ConfigurationException
	 *             if the registry cannot authenticate
	 */
	public InstanceToInstanceRegistry( UrlConfigurationManager confMgr, Configuration configuration, Registry registry )
			throws ConfigurationException
	{
		this.confMgr = confMgr;
		this.configuration = ArgChecks.notNull( configuration, "configuration" );
		this.registry = registry;
		authenticateService();
	}

	/**
	 * Called by the constructor. A subclass whose objects act on behalf of an agent authenticates here; plain
	 * objects need no authentication.
	 *
	 * @throws ConfigurationException
	 *             if the authentication data is not valid
	 */
	protected void authenticateService() throws ConfigurationException
	{
		// plain objects act on behalf of nobody
	}

	/**
	 * Takes the (changed) configuration. The objects created so far are dropped and created anew on request.
	 *
	 * @throws ConfigurationException
	 *             if the configuration is not valid
	 */
	protected void renewConfiguration( Configuration conf ) throws ConfigurationException
	{
		ArgChecks.notNull( conf, "conf" );
		synchronized ( this )
		{
			configuration = conf;
			usedObjects.clear();
		}
	}

	/**
	 * Gets the object of the type that the requesting instance uses.
	 *
	 * @param instance
	 *            the simple name of the requesting instance
	 * @param type
	 *            the component type of the object
	 * @throws ConfigurationException
	 *             if the type or its used instance is not declared, or the object cannot be created or is no
	 *             <code>T</code>
	 */
	public synchronized <T> T getUsedObjectForInstance( String instance, String type, Class<T> clazz )
			throws ConfigurationException
	{
		String ifaceName = configuration.getString( "Components." + type );
		if ( ifaceName == null )
		{
			throw new ConfigurationException( String.format( "The component type '%s' is not declared.", type ) );
		}
		String used = configuration.getString( instance + "." + type );
		if ( used == null )
		{
			used = LocalServiceRegistry.instances( configuration, type ).get( 0 );
		}
		Object ret = usedObjects.get( used );
		if ( ret == null )
		{
			ret = createObject( used, type );
			Class<?> iface = loadClass( ifaceName, type );
			if ( !iface.isInstance( ret ) )
			{
				String msg = "The implementation of '%s' does not implement %s.";
				throw new ConfigurationException( String.format( msg, used, iface.getName() ) );
			}
			usedObjects.put( used, ret );
		}
		if ( !clazz.isInstance( ret ) )
		{
			String msg = "The object of type '%s' used by '%s' is no %s.";
			throw new ConfigurationException( String.format( msg, type, instance, clazz.getName() ) );
		}
		return clazz.cast( ret );
	}

	/**
	 * Drops the created objects.
	 *
	 * @param emergency
	 *            not used; dropping objects does not wait for anything
	 */
	public synchronized void shutdown( boolean emergency )
	{
		usedObjects.clear();
	}

	private Object createObject( String instance, String type ) throws ConfigurationException
	{
		Object impl = configuration.getProperty( instance + ".Implementation" );
		if ( impl == null )
		{
			String msg = "The instance '%s' of type '%s' has no implementation.";
			throw new ConfigurationException( String.format( msg, instance, type ) );
		}
		if ( !( impl instanceof String ) )
		{
			return impl;
		}
		Class<?> implClass = loadClass( configuration.getString( instance + ".Implementation" ), instance );
		try
		{
			try
			{
				return implClass.getConstructor( Configuration.class ).newInstance( configuration.subset( instance ) );
			}
			catch ( NoSuchMethodException nsme )
			{
				return implClass.getConstructor().newInstance();
			}
		}
		catch ( InvocationTargetException ite )
		{
			String msg = "The instance '%s' of type '%s' cannot be created.";
			throw new ConfigurationException( String.format( msg, instance, type ), ite.getCause() );
		}
		catch ( ReflectiveOperationException roe )
		{
			String msg = "The instance '%s' of type '%s' cannot be created.";
			throw new ConfigurationException( String.format( msg, instance, type ), roe );
		}
	}

	private static Class<?> loadClass( String className, String forName ) throws ConfigurationException
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException cnfe )
		{
			throw new ConfigurationException( String.format( "The class '%s' of '%s' is not found.", className, forName ), cnfe );
		}
	}
}
