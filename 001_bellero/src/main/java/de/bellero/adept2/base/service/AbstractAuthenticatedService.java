package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of a service that acts in sessions of its own and depends on other services. The registry starts the
 * required services (named by their component types) before this one, and the optional ones that are declared.
 */
public abstract class AbstractAuthenticatedService extends AbstractADEPT2Service
{
	private final List<String> requiredServices;

	private final List<String> optionalServices;

	private volatile SessionFactory sessionFactory;

	/**
	 * Creates a service without dependencies.
	 *
	 * @throws ConfigurationException
	 *             if the configuration is not valid
	 */
	protected AbstractAuthenticatedService( Configuration configuration, Registry registry, Class<? extends ADEPT2Service> serviceInterface )
			throws ConfigurationException
	{
		this( configuration, registry, new String[ 0 ], new String[ 0 ], serviceInterface );
	}

	/**
	 * @param requiredServices
	 *            the component types of the services that must be started before this one
	 * @param optionalServices
	 *            the component types of the services that are started before this one if they are declared
	 * @throws ConfigurationException
	 *             if the configuration is not valid
	 */
	protected AbstractAuthenticatedService( Configuration configuration, Registry registry, String[] requiredServices,
			String[] optionalServices, Class<? extends ADEPT2Service> serviceInterface ) throws ConfigurationException
	{
		super( configuration, registry, serviceInterface );
		this.requiredServices = new ArrayList<>( Arrays.asList( requiredServices ) );
		this.optionalServices = new ArrayList<>( Arrays.asList( optionalServices ) );
	}

	/**
	 * @return the component types of the required services
	 */
	public synchronized String[] getRequiredServices()
	{
		return requiredServices.toArray( new String[ 0 ] );
	}

	/**
	 * @return the component types of the optional services
	 */
	public synchronized String[] getOptionalServices()
	{
		return optionalServices.toArray( new String[ 0 ] );
	}

	/**
	 * Adds the dependencies of a part of this service (see {@link AbstractSubService}).
	 */
	synchronized void addDependencies( String[] required, String[] optional )
	{
		for ( String type : required )
		{
			if ( !requiredServices.contains( type ) )
			{
				requiredServices.add( type );
			}
		}
		for ( String type : optional )
		{
			if ( !optionalServices.contains( type ) )
			{
				optionalServices.add( type );
			}
		}
	}

	/**
	 * Authenticates this service at its registry, which issues the security tokens of its sessions.
	 *
	 * @throws AuthenticationException
	 *             if the registry issues no sessions
	 */
	protected void authenticateService() throws AuthenticationException
	{
		try
		{
			sessionFactory = super.getSessionFactory();
		}
		catch ( InternalServiceException ise )
		{
			throw new AuthenticationException( "The service " + registry.getInstanceName() + " cannot authenticate.", ise );
		}
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		SessionFactory ret = sessionFactory;
		return ret == null ? super.getSessionFactory() : ret;
	}

	/**
	 * @return a new session of this service
	 */
	protected SessionToken createSession()
	{
		return getSessionFactory().getSessionToken( getURIs() );
	}

	/**
	 * @return the agent on whose behalf the session (or the session it was begun from) acts
	 * @throws InternalServiceException
	 *             if the security token of the session is not intact
	 */
	public QualifiedAgent getTopLevelAgent( SessionToken session )
	{
		try
		{
			return getSessionFactory().checkAndGetTopLevelAgent( session );
		}
		catch ( SecurityTokenIntegrityException stie )
		{
			throw new InternalServiceException( "The security token of the session is not intact.", stie );
		}
	}

	/**
	 * @return the registry through which this service gets the services it depends on
	 */
	protected Registry getDependencyRegistry()
	{
		return registry;
	}
}
