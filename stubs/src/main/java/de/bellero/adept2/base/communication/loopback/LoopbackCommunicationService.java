/*
 * STAND-IN. The communication service of the platform's own remote-call protocol (with its network transport) is
 * not part of this repository; only its parts are (stub factories, invocation target, skeleton, XStream messages,
 * service and callback export). This loopback communication service joins those parts and carries the serialised
 * messages within the process: a stub's message is written with XStream, handed to the skeleton of the loopback
 * instance its URI names (scheme://host:port), read there, invoked, and the reply goes back the same way. Once the
 * registry hands it the global registry, it exports services through DefaultOneConnServiceExport, as that protocol's
 * communication service does.
 */
package de.bellero.adept2.base.communication.loopback;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2CallbackExport;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.defaultimplementation.ForwardingInvocationTarget;
import de.bellero.adept2.base.communication.invocation.CallbackInvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.InvocationDelegate;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the communication service of the platform's own remote-call protocol, whose network transport is
 * not in this repository.
 * A communication service whose URIs are <code>&lt;instance&gt;://&lt;Host&gt;:&lt;Port&gt;/&lt;Type&gt;/&lt;Instance&gt;</code>;
 * its messages reach the loopback services of the same process.
 */
@ConfigurationDescription(properties = {
		@Property(name = "Host", defaultValue = "127.0.0.1", description = "The host in the URIs of this communication service."),
		@Property(name = "Port", type = Property.Type.INT, isRequired = true, description = "The port in the URIs of this communication service; unique among the loopback services of the process."),
		@Property(name = "AllowedTypes", defaultValue = "", description = "Further types (XStream wildcards) that may be read from messages."),
		@Property(name = "SuppressServerStack", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether exceptions are returned without the stack of the server."),
		@Property(name = "LazyMethodValidTime", type = Property.Type.LONG, defaultValue = "10000", description = "The time in milliseconds the result of a lazy method is reused."),
		@Property(name = "ProxyAnnotationCacheSize", type = Property.Type.INT, defaultValue = "1000", description = "The size of the cache of the proxy annotations of types."),
		@Property(name = "GlobalServiceExport", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether services are exported through the global service export of the global registry; false for the communication services the global registry exports through (its ExportVia).") })
public class LoopbackCommunicationService extends AbstractAuthenticatedService
		implements CommunicationService<byte[], byte[], InvocationMessage, InvocationReplyMessage>, InvocationDelegate,
		GlobalServiceExportConsumer
{
	private static final String VERSION = "1";

	/** The loopback services of the process by the authority of their URIs. */
	private static final Map<String, LoopbackCommunicationService> RUNNING = new ConcurrentHashMap<>();

	/** The scheme of the URIs: the instance name of this service. */
	private final String scheme;

	private final String authority;

	private final InetAddress address;

	private final boolean globalServiceExport;

	private final DefaultADEPT2RemoteObjectIdentifierFactory roiFactory;

	/** Replaced by a {@link DefaultOneConnServiceExport} when the registry sets the export service. */
	private volatile DefaultADEPT2ServiceExport serviceExport;

	private final DefaultADEPT2CallbackExport callbackExport;

	private final InvocationTarget invocationTarget;

	private final ServiceInvocationStubFactory serviceStubFactory;

	private final CallbackInvocationStubFactory callbackStubFactory;

	private final InvocationSkeleton skeleton;

	private final XStreamTools<InvocationMessage, InvocationMessage> requests;

	private final XStreamTools<InvocationReplyMessage, InvocationReplyMessage> replies;

	/** Reads a request, lets the skeleton process it and writes the reply. */
	private final CommunicationStack<byte[], byte[]> skeletonStack;

	/** Writes a request, hands it to the loopback service of its URI and reads the reply. */
	private final CommunicationStack<InvocationMessage, InvocationReplyMessage> stubStack;

	public LoopbackCommunicationService( Configuration configuration, Registry registry ) throws ConfigurationException
	{
		super( configuration, registry, CommunicationService.class );
		String host = configuration.getString( "Host" );
		int port = configuration.getInt( "Port" );
		scheme = registry.getSimpleInstanceName( registry.getInstanceName() );
		authority = host + ":" + port;
		try
		{
			address = InetAddress.getByName( host );
		}
		catch ( UnknownHostException uhe )
		{
			throw new ConfigurationException( "The host '" + host + "' is unknown.", uhe );
		}
		globalServiceExport = configuration.getBoolean( "GlobalServiceExport" );
		int cacheSize = configuration.getInt( "ProxyAnnotationCacheSize" );
		Map<Class<?>, Boolean> cache = cacheSize > 0 ? new Cache<>( cacheSize ) : null;
		long lazyTime = configuration.getLong( "LazyMethodValidTime" );
		AtomicLong invId = new AtomicLong();
		roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory( scheme, host, port, this );
		serviceExport = new DefaultADEPT2ServiceExport( this, this );
		callbackExport = new DefaultADEPT2CallbackExport( this, this );
		invocationTarget = new ForwardingInvocationTarget( this, callbackExport, roiFactory );
		serviceStubFactory = new ServiceInvocationStubFactory( registry, invocationTarget, invId, lazyTime, null, cache, this );
		callbackStubFactory = new CallbackInvocationStubFactory( invocationTarget, invId, lazyTime, cache, this );
		skeleton = new InvocationSkeleton( this, null, configuration.getBoolean( "SuppressServerStack" ), cache, this );
		java.util.List<String> allowed = ConfigurationTools.getList( configuration, "AllowedTypes" );
		allowed.removeIf( String::isBlank );
		requests = new XStreamTools<>( this, allowed );
		replies = new XStreamTools<>( this, allowed );
		skeletonStack = ( uri, input ) -> replies.serialise( uri, skeleton.process( uri, requests.deserialise( input ) ) );
		stubStack = ( uri, message ) -> {
			LoopbackCommunicationService peer = RUNNING.get( uri.getAuthority() );
			if ( peer == null || !scheme.equals( uri.getScheme() ) )
			{
				throw new CommunicationStackException( String.format( "No loopback service listens at '%s'.", uri ) );
			}
			return replies.deserialise( peer.getSkeletonCommunicationStack().process( uri, requests.serialise( uri, message ) ) );
		};
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		if ( RUNNING.putIfAbsent( authority, this ) != null )
		{
			throw new ConfigurationException( String.format( "Another loopback service has the address '%s'.", authority ) );
		}
	}

	@Override
	public void shutdown( boolean emergency )
	{
		RUNNING.remove( authority, this );
		skeleton.shutdown();
		if ( serviceExport instanceof DefaultOneConnServiceExport oneConnExport )
		{
			oneConnExport.shutdown( emergency );
		}
		super.shutdown( emergency );
	}

	@Override
	public String getVersion()
	{
		return VERSION;
	}

	@Override
	public InvocationReplyMessage invoke( URI remoteIdentifier, InvocationMessage message ) throws CommunicationStackException
	{
		return stubStack.process( remoteIdentifier, message );
	}

	@Override
	public boolean requiresGlobalServiceExport()
	{
		return globalServiceExport;
	}

	/** The registry calls this whenever it fetches the service; the export is made once, with the address as client ID. */
	@Override
	public synchronized void setExportService( SessionFactoryProvider sfp, String clusterName, GlobalRegistryServiceProvider grsp )
	{
		if ( !( serviceExport instanceof DefaultOneConnServiceExport ) )
		{
			serviceExport = new DefaultOneConnServiceExport( this, sfp, clusterName, authority, grsp, this );
		}
	}

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport()
	{
		return serviceExport;
	}

	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport()
	{
		return callbackExport;
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory()
	{
		return serviceStubFactory;
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory()
	{
		return callbackStubFactory;
	}

	@Override
	public CommunicationStack<byte[], byte[]> getSkeletonCommunicationStack()
	{
		return skeletonStack;
	}

	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack()
	{
		return stubStack;
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory()
	{
		return roiFactory;
	}

	@Override
	public InvocationTarget getInvocationTarget()
	{
		return invocationTarget;
	}

	@Override
	public InetAddress getListeningAddress()
	{
		return address;
	}
}
