package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when a requested service is not known or cannot be reached or started.
 */
public class ServiceNotKnownException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param serviceName
	 *            the requested service
	 */
	public ServiceNotKnownException( String serviceName, Throwable cause )
	{
		super( String.format( "The service '%s' is not available.", serviceName ), cause );
	}

	/**
	 * @param serviceName
	 *            the requested service
	 * @param message
	 *            why it is not available
	 */
	public ServiceNotKnownException( String serviceName, String message )
	{
		super( String.format( "The service '%s' is not available: %s", serviceName, message ) );
	}

	public ServiceNotKnownException( URI[] serviceUris, Throwable cause )
	{
		super( String.format( "No service is available under %s.", Arrays.toString( serviceUris ) ), cause );
	}

	public ServiceNotKnownException( URI[] serviceUris, String message )
	{
		super( String.format( "No service is available under %s: %s", Arrays.toString( serviceUris ), message ) );
	}

	/**
	 * @param clusterName
	 *            the cluster asked, may be <code>null</code>
	 */
	public ServiceNotKnownException( String clusterName, String componentType, String instanceName, String message )
	{
		super( message( clusterName, componentType, instanceName, message ) );
	}

	public ServiceNotKnownException( String clusterName, String componentType, String instanceName, String message,
			Throwable cause )
	{
		super( message( clusterName, componentType, instanceName, message ), cause );
	}

	private static String message( String clusterName, String componentType, String instanceName, String message )
	{
		String cluster = clusterName == null ? "" : "/" + clusterName;
		return String.format( "The service '%s/%s/%s' is not available: %s", cluster, componentType, instanceName, message );
	}
}
