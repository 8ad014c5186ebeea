package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Creates stubs as dynamic proxies whose calls an {@link InvocationHandler} carries to the invocation target.
 *
 * @param <T>
 *            the common type of the stubs
 */
public abstract class InvocationStubFactory<T> implements ADEPT2StubFactory<T>
{
	protected final InvocationTarget invTarget;

	/** The counter of the invocation IDs. */
	protected final AtomicLong invId;

	/** The time in milliseconds the result of a lazy method is reused. */
	protected final long lazyTime;

	protected final Logger logger;

	protected InvocationStubFactory( InvocationTarget invTarget, AtomicLong invId, long lazyTime, LogService logService )
	{
		this.invTarget = ArgChecks.notNull( invTarget, "invTarget" );
		this.invId = ArgChecks.notNull( invId, "invId" );
		this.lazyTime = lazyTime;
		this.logger = logService.getClassSpecificJulLogger( getClass() );
	}

	@Override
	public <S extends T> S getServiceStub( URI serviceURI, Class<S> remoteInterface )
	{
		checkRemoteInterfaceAgainstRemoteObjectIdentifier( serviceURI, remoteInterface );
		InvocationHandler<S> handler = createInvocationHandler( invTarget, serviceURI, remoteInterface );
		Object proxy = Proxy.newProxyInstance( remoteInterface.getClassLoader(), new Class<?>[] { remoteInterface }, handler );
		return remoteInterface.cast( proxy );
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the URI does not name an object of the interface
	 */
	protected abstract <S extends T> void checkRemoteInterfaceAgainstRemoteObjectIdentifier( URI remoteIdentifier,
			Class<S> remoteInterface );

	/**
	 * @return the handler of the calls of a new stub
	 */
	protected abstract <S extends T> InvocationHandler<S> createInvocationHandler( InvocationTarget invTarget,
			URI remoteIdentifier, Class<S> remoteInterface );
}
