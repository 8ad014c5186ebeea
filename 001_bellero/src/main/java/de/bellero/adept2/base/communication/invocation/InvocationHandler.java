package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * <p>
 * Handles the calls of a stub of a remote object. The methods of <code>Object</code> are answered by the stub
 * itself; every other call is handed to the invocation target of the URI.
 * </p>
 * <p>
 * The invocation messages and the call path of the {@link InvocationDelegate} are not in this build yet, so a
 * remote call ends with a {@link ServiceConnectionException} naming the target; see the README.
 * </p>
 *
 * @param <T>
 *            the interface of the stub
 */
public class InvocationHandler<T> implements java.lang.reflect.InvocationHandler
{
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
		String msg = "The call of %s at '%s' cannot be carried out: the invocation delegate %s offers no call path in this build.";
		throw new ServiceConnectionException( String.format( msg, method.getName(), handling.getLocalUri(),
				handling.getInvocationDelegate() ) );
	}
}
