package de.bellero.adept2.base.globalregistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node's cache of what the global registry told it: the global and the local URIs of services, found by
 * component type and instance name or by a global URI. It is safe for concurrent use.
 */
public class GlobalRegistryCache
{
	/** The cached URIs of one service. */
	private static final class Entry
	{
		List<URI> globalUris;

		List<URI> localUris;
	}

	// "type/instance" -> entry
	private final Map<String, Entry> byName = new HashMap<>();

	// global URI -> entry
	private final Map<URI, Entry> byGlobalUri = new HashMap<>();

	/**
	 * Keeps the global and local URIs of a service, replacing what was kept for it.
	 */
	public synchronized void publishService( String componentType, String instanceName, List<URI> globalUris,
			List<URI> localUris )
	{
		invalidateService( componentType, instanceName );
		Entry entry = new Entry();
		entry.globalUris = copy( globalUris );
		entry.localUris = copy( localUris );
		byName.put( key( componentType, instanceName ), entry );
		for ( URI uri : entry.globalUris )
		{
			byGlobalUri.put( uri, entry );
		}
	}

	/**
	 * Replaces the local URIs kept for the service.
	 */
	public synchronized void renew( String componentType, String instanceName, List<URI> localUris )
	{
		Entry entry = byName.get( key( componentType, instanceName ) );
		if ( entry == null )
		{
			entry = new Entry();
			entry.globalUris = new ArrayList<>();
			byName.put( key( componentType, instanceName ), entry );
		}
		entry.localUris = copy( localUris );
	}

	/**
	 * Keeps the local URIs of the service published under the global URIs.
	 */
	public synchronized void renew( List<URI> globalUris, List<URI> localUris )
	{
		if ( globalUris == null || globalUris.isEmpty() || localUris == null )
		{
			return;
		}
		Entry entry = null;
		for ( URI uri : globalUris )
		{
			entry = entry == null ? byGlobalUri.get( uri ) : entry;
		}
		if ( entry == null )
		{
			entry = new Entry();
			entry.globalUris = copy( globalUris );
		}
		entry.localUris = copy( localUris );
		for ( URI uri : globalUris )
		{
			byGlobalUri.put( uri, entry );
		}
	}

	/**
	 * Adds the global URI with its local URIs.
	 */
	public synchronized void addAndRenew( URI globalUri, List<URI> localUris )
	{
		List<URI> globalUris = new ArrayList<>();
		globalUris.add( globalUri );
		renew( globalUris, localUris );
	}

	/**
	 * @return the kept global URIs of the service, <code>null</code> if none are kept
	 */
	public synchronized List<URI> getGlobalServiceUris( String componentType, String instanceName )
	{
		Entry entry = byName.get( key( componentType, instanceName ) );
		return entry == null || entry.globalUris.isEmpty() ? null : copy( entry.globalUris );
	}

	/**
	 * @return the kept local URIs of the service, <code>null</code> if none are kept
	 */
	public synchronized List<URI> getLocalServiceUris( String componentType, String instanceName )
	{
		Entry entry = byName.get( key( componentType, instanceName ) );
		return entry == null || entry.localUris == null ? null : copy( entry.localUris );
	}

	/**
	 * @return the kept local URIs of the service with one of the global URIs, <code>null</code> if none are kept
	 */
	public synchronized List<URI> getLocalServiceUris( List<URI> globalUris )
	{
		for ( URI uri : globalUris )
		{
			List<URI> ret = getLocalServiceUris( uri );
			if ( ret != null )
			{
				return ret;
			}
		}
		return null;
	}

	/**
	 * @return the kept local URIs of the service with the global URI, <code>null</code> if none are kept
	 */
	public synchronized List<URI> getLocalServiceUris( URI globalUri )
	{
		Entry entry = byGlobalUri.get( globalUri );
		return entry == null || entry.localUris == null ? null : copy( entry.localUris );
	}

	/**
	 * Forgets the service.
	 */
	public synchronized void invalidateService( String componentType, String instanceName )
	{
		Entry entry = byName.remove( key( componentType, instanceName ) );
		if ( entry != null )
		{
			byGlobalUri.values().removeIf( e -> e == entry );
		}
	}

	/**
	 * Forgets the services with the global URIs.
	 */
	public synchronized void invalidateService( List<URI> globalUris )
	{
		for ( URI uri : globalUris )
		{
			Entry entry = byGlobalUri.get( uri );
			if ( entry != null )
			{
				byGlobalUri.values().removeIf( e -> e == entry );
				byName.values().removeIf( e -> e == entry );
			}
		}
	}

	/**
	 * Forgets everything.
	 */
	public synchronized void invalidateAll()
	{
		byName.clear();
		byGlobalUri.clear();
	}

	private static String key( String componentType, String instanceName )
	{
		return componentType + "/" + instanceName;
	}

	private static List<URI> copy( List<URI> uris )
	{
		return uris == null ? new ArrayList<>() : new ArrayList<>( uris );
	}
}
