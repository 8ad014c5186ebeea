package de.bellero.adept2.base.communication.webservice.servlet;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The adapter of a JAX-WS endpoint whose page (a GET without query) names the endpoint, links its WSDL and the
 * Javadoc of its contract class; every other request is handled as by JAX-WS.
 */
public class JavadocServletAdapter extends ServletAdapter
{
	protected final URL javadocServUrl;

	protected final Class<?> contractClass;

	/**
	 * @param contractClass
	 *            the class whose Javadoc is linked, <code>null</code> for the implementation class of the endpoint
	 */
	protected JavadocServletAdapter( URL javadocServUrl, Class<?> contractClass, String name, String urlPattern, WSEndpoint<?> endpoint,
			ServletAdapterList owner )
	{
		super( name, urlPattern, endpoint, owner );
		this.javadocServUrl = javadocServUrl;
		this.contractClass = contractClass;
	}

	@Override
	public void handle( ServletContext context, HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		if ( !"GET".equals( request.getMethod() ) || request.getQueryString() != null )
		{
			super.handle( context, request, response );
			return;
		}
		Class<?> documented = contractClass != null ? contractClass : getEndpoint().getImplementationClass();
		String address = request.getRequestURL().toString();
		response.setContentType( "text/html;charset=UTF-8" );
		try ( PrintWriter out = response.getWriter() )
		{
			out.printf( "<html><head><title>%1$s</title></head><body><h1>%1$s</h1><p><a href=\"%2$s?wsdl\">WSDL</a></p>", getName(), address );
			if ( javadocServUrl != null )
			{
				String base = javadocServUrl.toString().endsWith( "/" ) ? javadocServUrl.toString() : javadocServUrl + "/";
				out.printf( "<p><a href=\"%s%s.html\">Javadoc of %s</a></p>", base, documented.getName().replace( '.', '/' ).replace( '$', '.' ),
						documented.getName() );
			}
			out.print( "</body></html>" );
		}
	}
}
