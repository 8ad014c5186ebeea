/*
 * Creates web service stubs by reflection: getServiceStub derives a stub class name from the
 * remote interface, loads it, checks that it implements the interface and calls its constructor
 * taking the service URI and the two validation flags. Failures of lookup or construction become
 * IllegalArgumentException, while an exception thrown inside the stub constructor becomes a
 * ServiceConnectionException with that cause.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.ADEPT2Service;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates the stubs of XML web services: the stub of the interface <code>de.bellero.adept2.&lt;x&gt;</code> is the
 * class <code>&lt;prefix&gt;&lt;x&gt;WSStub</code>, created with the URI of the web service (its scheme decoded if
 * it is encoded) and whether to validate requests and responses.
 */
public class WebServiceStubFactory implements ADEPT2StubFactory<ADEPT2Service>
{
	protected final String wsClassPrefix;

	protected final boolean validateRequests;

	protected final boolean validateResponses;

	public WebServiceStubFactory( String wsClassPrefix, boolean validateRequests, boolean validateResponses )
	{
		this.wsClassPrefix = wsClassPrefix;
		this.validateRequests = validateRequests;
		this.validateResponses = validateResponses;
	}

	@Override
	public <S extends ADEPT2Service> S getServiceStub( URI serviceURI, Class<S> remoteInterface )
	{
		// The first 18 characters of the interface name are dropped without checking them, so for
		// de.bellero.adept2.foo.Bar and the prefix ws. the stub class is ws.foo.BarWSStub.
		String stubName = wsClassPrefix + remoteInterface.getName().substring( "de.bellero.adept2.".length() ) + "WSStub";
		Class<?> stubClass;
		try
		{
			stubClass = Class.forName( stubName );
		}
		catch ( ClassNotFoundException cnfe )
		{
			throw new IllegalArgumentException( String.format( "There is no web service stub '%s' for '%s'.", stubName, remoteInterface.getName() ), cnfe );
		}
		if ( !remoteInterface.isAssignableFrom( stubClass ) )
		{
			throw new IllegalArgumentException( String.format( "The web service stub '%s' is no '%s'.", stubName, remoteInterface.getName() ) );
		}
		try
		{
			String scheme = serviceURI.getScheme();
			// Plain http and https URIs are used as given. Any other scheme is taken as encoded
			// and restored from the end of the fragment by WsCsTools, which throws
			// URISyntaxException when the fragment holds none.
			URI wsUri = "http".equals( scheme ) || "https".equals( scheme ) ? serviceURI : WsCsTools.decodedScheme( serviceURI );
			return remoteInterface.cast( stubClass.getConstructor( URI.class, boolean.class, boolean.class ).newInstance( wsUri,
					Boolean.valueOf( validateRequests ), Boolean.valueOf( validateResponses ) ) );
		}
		catch ( URISyntaxException use )
		{
			throw new IllegalArgumentException( String.format( "'%s' is no URI of a web service.", serviceURI ), use );
		}
		catch ( InvocationTargetException ite )
		{
			throw new ServiceConnectionException( String.format( "The stub of '%s' cannot be created.", serviceURI ), ite.getCause() );
		}
		catch ( ReflectiveOperationException roe )
		{
			throw new IllegalArgumentException( String.format( "The web service stub '%s' cannot be created.", stubName ), roe );
		}
	}
}
