package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates stubs for callback objects. Handlers get the callback flag set and the same URI for both
 * identifiers, so no host mapping is applied.
 */
public class CallbackInvocationStubFactory extends InvocationStubFactory<Object>
{
	/** logger for invocation handler. */
	protected final Logger invHandLogger;

	/** Annotation cache. */
	protected final Map<Class<?>, Boolean> proxyAnnotCache;


	/**
	 * Constructor.
	 * 
	 * @param invTarget
	 *        invocation target for callback and service invocation
	 * @param invId
	 *        invocation id counter.
	 * @param lazyTime
	 *        msec to wait for being lazy.
	 * @param proxyAnnotCache
	 *        Annotation cache.
	 * @param logService
	 *        log service
	 */
	public CallbackInvocationStubFactory(InvocationTarget invTarget, AtomicLong invId, long lazyTime, Map<Class<?>, Boolean> proxyAnnotCache, LogService logService)
	{
		super(invTarget, invId, lazyTime, logService);
		this.invHandLogger = logService.getClassSpecificJulLogger(InvocationHandler.class);
		this.proxyAnnotCache = proxyAnnotCache;
	}


	@Override
	protected <T> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI remoteIdentifier, Class<T> remoteInterface)
	{
		Class<?> interfaceForComponentType;

		try
		{
			// The interface class name is the second path segment. For example, "/com.x.Foo/1"
			// splits into ["", "com.x.Foo", "1"], so index 1 is the name. A path with no segment
			// makes index 1 throw ArrayIndexOutOfBoundsException.
			interfaceForComponentType = Class.forName(remoteIdentifier.getPath().split("/")[1]);
		}
		catch (ClassNotFoundException e)
		{
			String msg =
			        "The class '%s' could not be found, cant check for type safety!";

			msg = String.format(msg, remoteIdentifier.getPath().split("/")[1]);

			this.logger.log(Level.SEVERE, msg, e);

			// An unknown class rejects the stub creation outright.
			throw new IllegalArgumentException(msg, e);
		}

		// the interface encoded in the URI must be able to be cast to the given interface, else, a
		// type safety hole will occur (the remote function will not be callable).
		if (!remoteInterface.isAssignableFrom(interfaceForComponentType))
		{
			String msg =
			        "The interface encoded in the URI '%s', does not match the interface given as type parameter ('%s')!";

			msg = String.format(msg, remoteIdentifier, remoteInterface.getCanonicalName());

			// A mismatch is only logged here and the stub is still created; the service factory
			// throws instead.
			this.logger.severe(msg);
		}
	}


	@Override
	protected <T> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget, URI remoteIdentifier, Class<T> remoteInterface)
	{
		// The URI is passed twice because callback identifiers are used as they are, and true
		// marks the handler as a callback handler.
		return new InvocationHandler<T>(invTarget, this.invId, this.lazyTime, remoteIdentifier, remoteIdentifier, remoteInterface, true, this.proxyAnnotCache, this.invHandLogger);
	}
}
// end of class CallbackInvocationStubFactory
