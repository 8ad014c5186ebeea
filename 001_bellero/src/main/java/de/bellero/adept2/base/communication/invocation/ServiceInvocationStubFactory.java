package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates stubs for services. Remote URIs are rewritten by the host mapping before the type check
 * and before handler creation.
 */
public class ServiceInvocationStubFactory extends InvocationStubFactory<ADEPT2Service>
{
	/** Logger for invocation handler. */
	protected final Logger								invHandLogger;
	/** The service access to remote objects. */
	protected final ServiceAccess						servAccess;
	/** Host mapping. */
	protected final Map<String, String>					hostMapping;
	/** URI mapping cache. */
	protected final ConcurrentMap<URI, URI>				uriMappingCache;
	/** Annotation cache. */
	protected final Map<Class<?>, Boolean>				proxyAnnotCache;


	/**
	 * Constructor.
	 * 
	 * @param servAccess
	 *        service access
	 * @param invTarget
	 *        invocation target for callback and service invocation
	 * @param invId
	 *        invocation id counter.
	 * @param lazyTime
	 *        msec to wait for being lazy.
	 * @param hostMapping
	 *        The host mapping.
	 * @param proxyAnnotCache
	 *        Annotation cache.
	 * @param logService
	 *        log service
	 */
	@SuppressWarnings("unchecked")
	public ServiceInvocationStubFactory(ServiceAccess servAccess, InvocationTarget invTarget, AtomicLong invId, long lazyTime, Map<String, String> hostMapping, Map<Class<?>, Boolean> proxyAnnotCache, LogService logService)
	{
		super(invTarget, invId, lazyTime, logService);
		this.servAccess = servAccess;
		// A null mapping becomes an empty map, so later lookups need no null check.
		this.hostMapping = null == hostMapping ? Collections.EMPTY_MAP : hostMapping;
		// The cache exists only for a non-empty mapping. Without one, every URI maps to itself and
		// nothing is worth caching.
		this.uriMappingCache = null == hostMapping || 0 >= hostMapping.size() ? null : new ConcurrentHashMap<URI, URI>();
		this.proxyAnnotCache = proxyAnnotCache;
		this.invHandLogger = logService.getClassSpecificJulLogger(InvocationHandler.class);
	}


	@Override
	protected <T extends ADEPT2Service> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI remoteIdentifier, Class<T> remoteInterface)
	{
		// The instance name is taken from the mapped URI, so the type check uses the mapped
		// address.
		URI remoteUri = this.applyHostMapping(remoteIdentifier);

		final String remoteObjectInstanceName = this.invTarget.getInstanceNameFromServiceUri(remoteUri);
		final String remoteObjectComponentType =
		        this.servAccess.getComponentType(remoteObjectInstanceName);

		Class<?> interfaceForComponentType;

		try
		{
			interfaceForComponentType =
			        this.servAccess.getInterfaceForComponentType(remoteObjectComponentType);
		}
		catch (ConfigurationException ce)
		{
			// A configuration failure is turned into an unchecked rejection of the stub.
			throw new IllegalArgumentException(ce);
		}

		// the interface encoded in the URI must be able to be cast to the given interface, else a
		// type safety hole will occur (the remote function will not be callable).
		if (!remoteInterface.isAssignableFrom(interfaceForComponentType))
		{
			String msg =
			        "The interface encoded in the URI '%s', does not match the interface given as type parameter ('%s')!";

			msg = String.format(msg, remoteUri, remoteInterface.getCanonicalName());

			this.logger.warning(msg);

			// Unlike callbacks, a mismatch here prevents the stub from being created.
			throw new IllegalArgumentException(msg);
		}
	}


	@Override
	protected <T extends ADEPT2Service> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget, URI remoteIdentifier, Class<T> remoteInterface)
	{
		// The mapped URI is passed first and the original second; false marks a service handler.
		return new InvocationHandler<T>(invTarget, this.invId, this.lazyTime, this.applyHostMapping(remoteIdentifier), remoteIdentifier, remoteInterface, false, this.proxyAnnotCache, this.invHandLogger);
	}


	/**
	 * Apply the host mapping to the given URI.
	 * 
	 * @param remoteUri
	 *        URI
	 * @return mapped URI
	 */
	protected URI applyHostMapping(URI remoteUri)
	{
		URI ret = null;

		// Cached values are never null, since ret is always set before it is stored.
		if (null != this.uriMappingCache && this.uriMappingCache.containsKey(remoteUri))
		{
			ret = this.uriMappingCache.get(remoteUri);
		}

		if (null == ret)
		{
			final String host = remoteUri.getHost();
			final String authority = remoteUri.getAuthority();

			if (this.hostMapping.containsKey(authority))
			{
				try
				{
					ret =
							new URI(remoteUri.getScheme(), this.hostMapping.get(authority), remoteUri.getPath(), remoteUri.getQuery(), remoteUri.getFragment());
				}
				catch (URISyntaxException urise)
				{
					String msg =
							"Failed to create a valid URI when replacing authority '%s' in URI '%s'. Trying to use the URI without applied host mapping.";
					this.logger.log(Level.WARNING, String.format(msg, authority, remoteUri), urise);
					// Falls back to the unmapped URI. Because this result is cached, the warning
					// is logged once per URI.
					ret = remoteUri;
				}
			}
			else if (this.hostMapping.containsKey(host))
			{
				try
				{
					ret =
							new URI(remoteUri.getScheme(), remoteUri.getUserInfo(), this.hostMapping.get(host), remoteUri.getPort(), remoteUri.getPath(), remoteUri.getQuery(), remoteUri.getFragment());
				}
				catch (URISyntaxException urise)
				{
					String msg =
							"Failed to create a valid URI when replacing host '%s' in URI '%s'. Trying to use the URI without applied host mapping.";
					this.logger.log(Level.WARNING, String.format(msg, host, remoteUri), urise);
					ret = remoteUri;
				}
			}
			else
			{
				ret = remoteUri;
			}

			if (null != this.uriMappingCache)
			{
				// Concurrent lookups compute the same value, so whichever entry is stored first is
				// kept.
				this.uriMappingCache.putIfAbsent(remoteUri, ret);
			}
		}

		return ret;
	}

}
// end of class ServiceInvocationStubFactory
