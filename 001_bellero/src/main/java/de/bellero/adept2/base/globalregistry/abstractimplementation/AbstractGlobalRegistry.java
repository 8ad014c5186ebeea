/*
 * Keeps one in-memory publication per component type and instance name for this registry's
 * cluster, and resolves global URIs to the local URIs of the node exporting the service.
 * Publishing takes two steps. prepareServicePublishing stores an unpublished entry holding the
 * global URI and the local URIs, and publishService then marks that entry published. Lookups
 * return only entries that are both published and valid. invalidate and revalidateService switch
 * validity without removing the entry. Every access to the publication map happens inside
 * synchronized methods. init builds the DefaultGlobalServiceExport from the communication services
 * named under ExportVia.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * The global registry of one cluster: it assigns the global URI <code>global:/&lt;Type&gt;/&lt;Instance&gt;</code> to a
 * service being published, keeps the local URIs under which its node exports it and resolves the one to the other.
 * A service reported as unreachable is not handed out until it is published or revalidated again.
 * </p>
 * <p>
 * Services of other nodes can be exported through this registry's own communication services, those of its
 * <code>ExportVia</code> key, by its {@link DefaultGlobalServiceExport}.
 * </p>
 */
public abstract class AbstractGlobalRegistry extends AbstractAuthenticatedService implements GlobalRegistry
{
	/** The URIs of one service. */
	private static final class Publication
	{
		/**
		 * Holds the single global URI made by prepareServicePublishing; find matches a requested
		 * global URI against this list.
		 */
		final List<URI> globalUris = new ArrayList<>();

		final List<URI> localUris = new ArrayList<>();

		/**
		 * Set only by publishService, so a fresh publication is not handed out until its
		 * publishing is completed.
		 */
		boolean published;

		/**
		 * Cleared by invalidate and set again by publishService or revalidateService; available
		 * needs both this flag and published.
		 */
		boolean valid = true;
	}

	/** The cluster this registry serves. */
	protected final String clusterName;

	// "type/instance" -> publication; guarded by this
	private final Map<String, Publication> publications = new HashMap<>();

	/**
	 * Assigned only after the export's init returns, so getGlobalServiceExport returns null until
	 * then.
	 */
	private DefaultGlobalServiceExport globalServiceExport;

	protected AbstractGlobalRegistry( Configuration configuration, Registry registry ) throws ConfigurationException
	{
		super( configuration, registry, GlobalRegistry.class );
		this.clusterName = registry.getClusterName();
	}

	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException
	{
		super.init( localExportedUris, globalExportedUris );
		// Each name under ExportVia becomes the registry's hierarchical instance name of a
		// CommunicationService before the export receives it.
		List<String> exportVia = new ArrayList<>();
		for ( String name : ConfigurationTools.getList( configuration, "ExportVia" ) )
		{
			exportVia.add( registry.getHierarchicalInstanceName( "CommunicationService", name ) );
		}
		DefaultGlobalServiceExport export = new DefaultGlobalServiceExport( this, clusterName, registry );
		// The export gets its own session and is initialised before it is stored in the field.
		export.init( createSession(), exportVia );
		globalServiceExport = export;
	}

	@Override
	public synchronized List<URI> prepareServicePublishing( SessionToken session, String clusterName, String componentType,
			String instanceName, List<URI> localUris ) throws WrongClusterException
	{
		// A null cluster name skips the check; any other name must equal this registry's cluster.
		checkCluster( clusterName, componentType, instanceName );
		Publication publication = new Publication();
		try
		{
			// For type Worklist and instance w1, the path is /Worklist/w1 under the COMM_GLOBAL
			// scheme, giving global:/Worklist/w1.
			publication.globalUris.add( new URI( CommunicationProtocol.COMM_GLOBAL.getScheme(), null,
					"/" + componentType + "/" + instanceName, null ) );
		}
		catch ( URISyntaxException use )
		{
			// Rethrown as an unchecked exception, so the method declares only
			// WrongClusterException.
			throw new IllegalArgumentException( "No global URI can be made for " + componentType + "/" + instanceName, use );
		}
		publication.localUris.addAll( localUris );
		// Replaces any publication under the same key, so republishing hides the service until
		// publishService is called again.
		publications.put( key( componentType, instanceName ), publication );
		// Returns a new list, so the caller cannot change the kept URIs.
		return new ArrayList<>( publication.globalUris );
	}

	@Override
	public synchronized void publishService( SessionToken session, String componentType, String instanceName,
			List<URI> globalUris ) throws ServiceNotKnownException
	{
		Publication publication = publications.get( key( componentType, instanceName ) );
		// Every global URI passed must be among the prepared ones; an unknown key means
		// prepareServicePublishing was not called first.
		if ( publication == null || !publication.globalUris.containsAll( globalUris ) )
		{
			throw new ServiceNotKnownException( clusterName, componentType, instanceName, "its publishing was not prepared." );
		}
		publication.published = true;
		// Publishing again also ends an earlier invalidation.
		publication.valid = true;
	}

	@Override
	public synchronized void unpublishService( SessionToken session, String clusterName, String componentType,
			String instanceName, List<URI> uris ) throws WrongClusterException
	{
		checkCluster( clusterName, componentType, instanceName );
		// Only the key decides what is removed; the passed URIs are not consulted.
		publications.remove( key( componentType, instanceName ) );
	}

	@Override
	public synchronized List<URI> getGlobalServiceUris( String clusterName, String componentType, String instanceName )
			throws WrongClusterException
	{
		checkCluster( clusterName, componentType, instanceName );
		// available maps an unpublished or invalidated entry to null, so such a service yields an
		// empty list, not an exception.
		Publication publication = available( publications.get( key( componentType, instanceName ) ) );
		return publication == null ? new ArrayList<>() : new ArrayList<>( publication.globalUris );
	}

	@Override
	public synchronized List<URI> getLocalServiceUris( String clusterName, String componentType, String instanceName )
			throws ServiceNotKnownException
	{
		checkCluster( clusterName, componentType, instanceName );
		Publication publication = available( publications.get( key( componentType, instanceName ) ) );
		return publication == null ? new ArrayList<>() : new ArrayList<>( publication.localUris );
	}

	@Override
	public synchronized List<URI> getLocalServiceUris( String clusterName, URI[] globalUris ) throws ServiceNotKnownException
	{
		// URIs are tried in order and the first available publication wins. With [g1, g2] and g1
		// invalidated, g2's local URIs are returned.
		for ( URI uri : globalUris )
		{
			Publication publication = available( find( clusterName, uri ) );
			if ( publication != null )
			{
				return new ArrayList<>( publication.localUris );
			}
		}
		// Also reached when the array is empty.
		throw new ServiceNotKnownException( globalUris, "no service is published under them in cluster " + clusterName );
	}

	@Override
	public List<URI> getLocalServiceUris( String clusterName, URI globalUri ) throws ServiceNotKnownException
	{
		// Locking comes from the synchronized array variant this delegates to.
		return getLocalServiceUris( clusterName, new URI[] { globalUri } );
	}

	@Override
	public synchronized void invalidate( SessionToken session, String clusterName, String componentType, String instanceName )
			throws WrongClusterException
	{
		checkCluster( clusterName, componentType, instanceName );
		Publication publication = publications.get( key( componentType, instanceName ) );
		if ( publication != null )
		{
			// The entry keeps its URIs, so revalidateService or publishService can make it
			// available again.
			publication.valid = false;
		}
	}

	@Override
	public synchronized void invalidate( SessionToken session, String clusterName, URI[] globalUris )
			throws WrongClusterException
	{
		// URIs are handled in order, so if find throws for one URI, the earlier URIs stay
		// invalidated.
		for ( URI uri : globalUris )
		{
			Publication publication = find( clusterName, uri );
			if ( publication != null )
			{
				publication.valid = false;
			}
		}
	}

	/**
	 * Hands the published service out again after it was reported unreachable.
	 */
	public synchronized void revalidateService( SessionToken session, String componentType, String instanceName )
	{
		// No cluster is given here, so nothing is checked; an unknown service is ignored.
		Publication publication = publications.get( key( componentType, instanceName ) );
		if ( publication != null )
		{
			publication.valid = true;
		}
	}

	@Override
	public GlobalServiceExport getGlobalServiceExport()
	{
		return globalServiceExport;
	}

	private Publication find( String clusterName, URI globalUri ) throws WrongClusterException
	{
		// Linear scan; the first entry whose global URIs contain the URI is taken.
		for ( Map.Entry<String, Publication> entry : publications.entrySet() )
		{
			if ( entry.getValue().globalUris.contains( globalUri ) )
			{
				// Splits the key at its first slash back into type and instance, e.g.
				// "Worklist/w1" into Worklist and w1, so the exception can name the service.
				String[] name = entry.getKey().split( "/", 2 );
				// The cluster is checked only when a publication matches; an unknown URI returns
				// null whatever cluster was asked for.
				checkCluster( clusterName, name[ 0 ], name[ 1 ] );
				return entry.getValue();
			}
		}
		return null;
	}

	private static Publication available( Publication publication )
	{
		return publication != null && publication.published && publication.valid ? publication : null;
	}

	private void checkCluster( String requestedCluster, String componentType, String instanceName )
			throws WrongClusterException
	{
		// With this cluster A, a request for B throws, while A or null passes.
		if ( requestedCluster != null && !requestedCluster.equals( this.clusterName ) )
		{
			throw new WrongClusterException( requestedCluster, componentType, instanceName, this.clusterName );
		}
	}

	private static String key( String componentType, String instanceName )
	{
		return componentType + "/" + instanceName;
	}
}
