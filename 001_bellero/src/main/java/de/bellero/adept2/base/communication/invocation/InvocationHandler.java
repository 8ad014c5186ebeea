package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Handles the calls of a stub of a remote object. The methods of <code>Object</code> are answered by the stub
 * itself; every other call becomes an {@link InvocationMessage} that the {@link InvocationDelegate} of the invocation
 * target carries to the remote object.
 * </p>
 * <p>
 * An argument whose parameter type is a {@link ProxyAllow} interface is passed by reference: it is exported at the
 * callback export of the target and the remote side gets a stub of it. The result of a {@link ProxyFollow} method
 * that the remote side returns by reference becomes a stub as well. A call that cannot be carried ends with a
 * {@link ServiceConnectionException}.
 * </p>
 *
 * @param <T>
 *            the interface of the stub
 */
public class InvocationHandler<T> implements java.lang.reflect.InvocationHandler
{
	/** Tells the calls of the stubs of this process apart from those of other processes. */
	private static final String CLIENT_ID = UUID.randomUUID().toString();

	protected final InvocationTarget invTarget;

	protected final AtomicLong invId;

	protected final long lazyTime;

	/** The URI the calls go to. */
	protected final URI remoteUri;

	/** The URI the stub was created for. */
	protected final URI registeredUri;

	protected final Class<T> remoteInterface;

	protected final boolean callback;

	protected final Map<Class<?>, Boolean> proxyAnnotCache;

	protected final Logger logger;

	public InvocationHandler( InvocationTarget invTarget, AtomicLong invId, long lazyTime, URI remoteUri, URI registeredUri,
			Class<T> remoteInterface, boolean callback, Map<Class<?>, Boolean> proxyAnnotCache, Logger logger )
	{
		this.invTarget = invTarget;
		this.invId = invId;
		this.lazyTime = lazyTime;
		this.remoteUri = remoteUri;
		this.registeredUri = registeredUri;
		this.remoteInterface = remoteInterface;
		this.callback = callback;
		this.proxyAnnotCache = proxyAnnotCache;
		this.logger = logger;
	}

	@Override
	public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
	{
		if ( method.getDeclaringClass() == Object.class )
		{
			switch ( method.getName() )
			{
				case "equals":
					return proxy == args[ 0 ];
				case "hashCode":
					return System.identityHashCode( proxy );
				default:
					return "Stub of " + remoteInterface.getName() + " at " + registeredUri;
			}
		}
		InvocationTarget.InvocationHandling handling = invTarget.getInvocationHandling( remoteUri, registeredUri );
		InvocationDelegate delegate = handling.getInvocationDelegate();
		if ( delegate == null )
		{
			throw new ServiceConnectionException( String.format( "No invocation delegate reaches '%s'.", handling.getLocalUri() ) );
		}
		Object[] values = args == null ? new Object[ 0 ] : args.clone();
		URI[] references = new URI[ values.length ];
		Class<?>[] types = method.getParameterTypes();
		for ( int i = 0; i < values.length; i++ )
		{
			if ( values[ i ] != null && isPassedByReference( types[ i ], proxyAnnotCache ) )
			{
				references[ i ] = handling.getAdept2CallbackExport().exportCallback( types[ i ], values[ i ], false );
				values[ i ] = null;
			}
		}
		InvocationMessage message = new InvocationMessage( delegate.getVersion(), Pair.pair( CLIENT_ID, invId.incrementAndGet() ),
				handling.getLocalUri(), callback, method, values, references );
		InvocationReplyMessage reply;
		try
		{
			reply = delegate.invoke( handling.getLocalUri(), message );
		}
		catch ( CommunicationStackException cse )
		{
			if ( handling.getGlobalInvocationResolver() != null )
			{
				// the URI may be resolved anew by the next call
				handling.getGlobalInvocationResolver().invalidateGlobalRegistry();
			}
			String msg = String.format( "The call of %s at '%s' failed.", method.getName(), handling.getLocalUri() );
			logger.log( Level.FINE, msg, cse );
			throw new ServiceConnectionException( msg, cse );
		}
		if ( reply.getException() != null )
		{
			throw reply.getException();
		}
		if ( reply.getResultReference() != null )
		{
			return createStub( reply.getResultReference(), method.getReturnType() );
		}
		return reply.getResult();
	}

	// a stub of an object the remote side exported, reached through the same invocation target
	private <S> S createStub( URI reference, Class<S> iface )
	{
		InvocationHandler<S> handler = new InvocationHandler<>( invTarget, invId, lazyTime, reference, reference, iface, true,
				proxyAnnotCache, logger );
		return iface.cast( Proxy.newProxyInstance( iface.getClassLoader(), new Class<?>[] { iface }, handler ) );
	}

	/**
	 * @param cache
	 *            caches the answer per type, may be <code>null</code>
	 * @return whether values of the type are passed by reference: the type is a {@link ProxyAllow} interface
	 */
	static boolean isPassedByReference( Class<?> type, Map<Class<?>, Boolean> cache )
	{
		Boolean ret = cache == null ? null : cache.get( type );
		if ( ret == null )
		{
			ret = Boolean.valueOf( type.isInterface() && type.isAnnotationPresent( ProxyAllow.class ) );
			if ( cache != null )
			{
				cache.put( type, ret );
			}
		}
		return ret.booleanValue();
	}
}
