/*
 * Makes the JAX-WS servlet adapter list build JavadocServletAdapter instances. Each one gets the
 * javadoc URL and contract class that were fixed when the list was constructed.
 */
package de.bellero.adept2.base.communication.webservice.servlet;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.net.URL;

import javax.servlet.ServletContext;

public class ServletAdapterList extends com.sun.xml.ws.transport.http.servlet.ServletAdapterList
{

	protected final URL		javadocServUrl;

	protected final Class< ? >	contractClass;

	public ServletAdapterList(ServletContext ctxt, URL javadocServUrl, Class< ? > contractClass)
	{
		super( ctxt );
		this.javadocServUrl = javadocServUrl;
		this.contractClass = contractClass;
	}

	@Override
	protected ServletAdapter createHttpAdapter(String name, String urlPattern, WSEndpoint< ? > endpoint)
	{
		// The list passes itself as owner, so every adapter built through this hook shares the
		// same two values.
		return new JavadocServletAdapter( javadocServUrl, contractClass, name, urlPattern, endpoint, this );
	}

}
