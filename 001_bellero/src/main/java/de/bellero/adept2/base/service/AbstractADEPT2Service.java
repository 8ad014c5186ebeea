package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.registry.RegistryWrapper;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of a service: it keeps the configuration, the registry and the URIs from {@link #init(URI[], URI[])},
 * counts the calls running in sessions and lets {@link #shutdown(boolean)} wait for them.
 */
public abstract class AbstractADEPT2Service implements ADEPT2Service, LogService, SessionFactoryProvider
{
	protected final Logger logger;

	/** The configuration of this service (its keys without the instance prefix). */
	protected final Configuration configuration;

	/** The registry as seen by this service. */
	protected final Registry registry;

	private final Class<?> serviceInterface;

	private volatile URI[] localUris = new URI[ 0 ];

	private volatile URI[] uris = new URI[ 0 ];

	private volatile long initTime;

	// guarded by this
	private int activeSessions;

	/**
	 * @param serviceInterface
	 *            the interface under which the service is offered
	 */
	protected AbstractADEPT2Service( Configuration configuration, Registry registry, Class<?> serviceInterface )
	{
		this.configuration = ArgChecks.notNull( configuration, "configuration" );
		this.registry = ArgChecks.notNull( registry, "registry" );
		this.serviceInterface = ArgChecks.notNull( serviceInterface, "serviceInterface" );
		this.logger = LoggerTools.getLogger( getClass() );
	}

	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException
	{
		this.localUris = localExportedUris == null ? new URI[ 0 ] : localExportedUris.clone();
		this.uris = globalExportedUris == null ? this.localUris : globalExportedUris.clone();
		this.initTime = System.currentTimeMillis();
	}

	@Override
	public void start() throws AbortServiceException
	{
		logger.fine( () -> String.format( "Service %s (%s) started.", registry.getInstanceName(), serviceInterface.getName() ) );
	}

	@Override
	public void shutdown( boolean emergency )
	{
		awaitActiveSessions( emergency );
	}

	@Override
	public long ping()
	{
		return initTime;
	}

	@Override
	public URI[] getURIs()
	{
		return uris.clone();
	}

	@Override
	public URI[] getLocalUris()
	{
		return localUris.clone();
	}

	/**
	 * @return the cluster, the node (<code>null</code> if the registry does not tell it) and the hierarchical
	 *         instance name of this service
	 */
	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		String node = registry instanceof RegistryWrapper ? ( (RegistryWrapper) registry ).getNodeName() : null;
		return new SerialisableTriple<>( registry.getClusterName(), node, registry.getInstanceName() );
	}

	@Override
	public Logger getClassSpecificJulLogger( Class<?> clazz )
	{
		return LoggerTools.getLogger( clazz );
	}

	/**
	 * @return the logger of this service
	 */
	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * @return the session factory of the registry
	 * @throws InternalServiceException
	 *             if the registry provides none
	 */
	@Override
	public SessionFactory getSessionFactory()
	{
		if ( !( registry instanceof SessionFactoryProvider ) )
		{
			throw new InternalServiceException( "The registry of " + registry.getInstanceName() + " provides no session factory." );
		}
		return ( (SessionFactoryProvider) registry ).getSessionFactory();
	}

	/**
	 * Marks the begin of a call in the session.
	 */
	public synchronized void sessionActive( SessionToken session )
	{
		activeSessions++;
	}

	/**
	 * Marks the end of a call begun with {@link #sessionActive(SessionToken)}.
	 */
	public synchronized void sessionFinished( SessionToken session )
	{
		activeSessions--;
		if ( activeSessions <= 0 )
		{
			notifyAll();
		}
	}

	/**
	 * Waits until no call is running in a session.
	 *
	 * @param emergency
	 *            whether to return at once
	 */
	protected synchronized void awaitActiveSessions( boolean emergency )
	{
		boolean interrupted = false;
		while ( !emergency && activeSessions > 0 )
		{
			try
			{
				wait();
			}
			catch ( InterruptedException ie )
			{
				interrupted = true;
				emergency = true;
			}
		}
		if ( interrupted )
		{
			Thread.currentThread().interrupt();
		}
	}
}
