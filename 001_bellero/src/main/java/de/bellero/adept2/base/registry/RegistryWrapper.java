package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;

/**
 * The registry as one service sees it: its instance name is the service's, the services of a type are those the
 * service uses, and the model factories are those of the model factory registry for the service. An early service
 * (one the registry itself uses while it starts) gets services before the registry has started.
 */
public class RegistryWrapper implements Registry, SessionFactoryProvider, ModelViewerProvider
{
	private final String clusterName;

	private final String nodeName;

	private final SerialisablePair<String, String> release;

	private final String serviceName;

	private final boolean earlyService;

	private final LocalServiceRegistry registry;

	private final InstanceToInstanceRegistry mfRegistry;

	private final ModelViewerProvider mvProvider;

	/**
	 * @param serviceName
	 *            the hierarchical instance name of the service
	 * @param mfRegistry
	 *            the model factory registry, may be <code>null</code>
	 * @param mvProvider
	 *            the provider of model viewer classes, may be <code>null</code>
	 */
	public RegistryWrapper( String clusterName, String nodeName, SerialisablePair<String, String> release, String serviceName,
			boolean earlyService, LocalServiceRegistry registry, InstanceToInstanceRegistry mfRegistry,
			ModelViewerProvider mvProvider )
	{
		this.clusterName = clusterName;
		this.nodeName = nodeName;
		this.release = release;
		this.serviceName = serviceName;
		this.earlyService = earlyService;
		this.registry = registry;
		this.mfRegistry = mfRegistry;
		this.mvProvider = mvProvider;
	}

	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, String name, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		boolean unprivilege = earlyService && registry.privilegeThread();
		try
		{
			return registry.getService( session, name, serviceType );
		}
		finally
		{
			if ( unprivilege )
			{
				registry.unprivilegeThread();
			}
		}
	}

	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, URI[] serviceURIs, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		boolean unprivilege = earlyService && registry.privilegeThread();
		try
		{
			return registry.getService( session, serviceURIs, serviceType );
		}
		finally
		{
			if ( unprivilege )
			{
				registry.unprivilegeThread();
			}
		}
	}

	@Override
	public <T extends ADEPT2Service> T getServiceOfType( SessionToken session, String componentType, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		boolean unprivilege = earlyService && registry.privilegeThread();
		try
		{
			return registry.getServiceForInstance( session, serviceName, componentType, serviceType );
		}
		finally
		{
			if ( unprivilege )
			{
				registry.unprivilegeThread();
			}
		}
	}

	@Override
	public <T> T getModelFactory( String factoryType, Class<T> factoryClass ) throws ServiceNotKnownException
	{
		if ( mfRegistry == null )
		{
			throw new ServiceNotKnownException( factoryType, "no model factory registry is configured." );
		}
		try
		{
			String instance = serviceName.startsWith( "/" ) ? registry.getSimpleInstanceName( serviceName ) : serviceName;
			return mfRegistry.getUsedObjectForInstance( instance, factoryType, factoryClass );
		}
		catch ( ConfigurationException ce )
		{
			throw new ServiceNotKnownException( factoryType, ce );
		}
	}

	@Override
	public Class<?> getModelViewerClass( String pluginID )
	{
		return mvProvider == null ? null : mvProvider.getModelViewerClass( pluginID );
	}

	/**
	 * @return the hierarchical instance name of the service
	 */
	@Override
	public String getInstanceName()
	{
		return serviceName;
	}

	@Override
	public String getClusterName()
	{
		return clusterName;
	}

	/**
	 * @return the name of the node the service runs on
	 */
	public String getNodeName()
	{
		return nodeName;
	}

	/**
	 * @return the release of the platform (version and build date), <code>null</code> if not known
	 */
	public SerialisablePair<String, String> getRelease()
	{
		return release;
	}

	@Override
	public String getInstanceNameFromServiceURI( URI serviceURI ) throws ServiceNotKnownException
	{
		return registry.getInstanceNameFromServiceURI( serviceURI );
	}

	@Override
	public String getHierarchicalInstanceName( String componentType, String simpleInstanceName )
	{
		return registry.getHierarchicalInstanceName( componentType, simpleInstanceName );
	}

	@Override
	public String getComponentType( String hierarchicalInstanceName )
	{
		return registry.getComponentType( hierarchicalInstanceName );
	}

	@Override
	public String getSimpleInstanceName( String hierarchicalInstanceName )
	{
		return registry.getSimpleInstanceName( hierarchicalInstanceName );
	}

	@Override
	public Class<?> getInterfaceForComponentType( String componentType ) throws ConfigurationException
	{
		return registry.getInterfaceForComponentType( componentType );
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		return registry.getSessionFactory();
	}
}
