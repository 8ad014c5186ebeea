package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URI;

/**
 * What a registry knows about a declared service: a local service (exported via communication services or not),
 * a private remote service with a known URI, or a public remote service looked up at the global registry.
 */
public class ServiceInformation extends InstanceInformation
{
	/** Whether the service is published at the global registry. */
	public final boolean publish;

	/** The communication service instances it is exported via, empty if it is not exported. */
	public final String[] exportServiceInstances;

	/** The URI of a private remote service, <code>null</code> otherwise. */
	public final URI serviceURI;

	private final boolean remote;

	private ServiceInformation( String componentType, InstantiationMode mode, String implementationClass, Object object,
			String[] exportVia, boolean publish, URI serviceURI, boolean remote )
	{
		super( componentType, mode, implementationClass, object );
		this.exportServiceInstances = exportVia;
		this.publish = publish;
		this.serviceURI = serviceURI;
		this.remote = remote;
	}

	/**
	 * @return a local service created from the class and not exported
	 */
	public static ServiceInformation createLocalService( String componentType, InstantiationMode mode, String implementationClass )
	{
		return new ServiceInformation( componentType, mode, implementationClass, null, new String[ 0 ], false, null, false );
	}

	/**
	 * @return a local service handed in as object and not exported
	 */
	public static ServiceInformation createLocalServiceForObject( String componentType, ADEPT2Service service )
	{
		return new ServiceInformation( componentType, InstantiationMode.SINGLETON, null, service, new String[ 0 ], false, null, false );
	}

	/**
	 * @return a local service created from the class and exported via the communication services
	 */
	public static ServiceInformation createExportedLocalService( String componentType, InstantiationMode mode,
			String implementationClass, String[] exportVia, boolean publish )
	{
		return new ServiceInformation( componentType, mode, implementationClass, null, exportVia.clone(), publish, null, false );
	}

	/**
	 * @return a local service handed in as object and exported via the communication services
	 */
	public static ServiceInformation createExportedLocalServiceForObject( String componentType, ADEPT2Service service,
			String[] exportVia, boolean publish )
	{
		return new ServiceInformation( componentType, InstantiationMode.SINGLETON, null, service, exportVia.clone(), publish,
				null, false );
	}

	/**
	 * @return a remote service reached under the URI
	 */
	public static ServiceInformation createPrivateRemoteService( String componentType, URI serviceURI )
	{
		return new ServiceInformation( componentType, null, null, null, new String[ 0 ], false, serviceURI, true );
	}

	/**
	 * @return a remote service looked up at the global registry
	 */
	public static ServiceInformation createPublicRemoteService( String componentType )
	{
		return new ServiceInformation( componentType, null, null, null, new String[ 0 ], false, null, true );
	}

	/**
	 * @return whether the service is local and exported via communication services
	 */
	public boolean isExportedLocal()
	{
		return !remote && exportServiceInstances.length > 0;
	}

	/**
	 * @return whether the service is remote
	 */
	public boolean isRemote()
	{
		return remote;
	}

	/**
	 * @return whether the service is a remote one looked up at the global registry
	 */
	public boolean isPublic()
	{
		return remote && serviceURI == null;
	}
}
