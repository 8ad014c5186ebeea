package de.bellero.adept2.base.communication.webservice.servlet;

import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;
import com.sun.xml.ws.transport.http.ResourceLoader;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hosts the JAX-WS endpoints of a web service. Its endpoint declaration (in the format of <code>sun-jaxws.xml</code>)
 * holds <code>%s</code> where the URL pattern goes; when the servlet is deployed, the declaration is completed with
 * the pattern it is mapped to and parsed, and the requests are handed to the endpoints it declares.
 */
public class WsServlet extends HttpServlet implements DynamicServlet
{
	private static final long serialVersionUID = 1L;

	protected final String serviceName;

	protected final URL javadocServUrl;

	protected final String endpointDeclaration;

	protected final Class<?> contractClass;

	private transient volatile WSServletDelegate delegate;

	/**
	 * @param serviceName
	 *            the name of the servlet (the hierarchical name of the service)
	 * @param javadocServUrl
	 *            the URL of the Javadoc, to which the pages of the endpoints link
	 * @param endpointDeclaration
	 *            the declaration of the endpoints, <code>%s</code> standing for the URL pattern
	 */
	public WsServlet( String serviceName, URL javadocServUrl, String endpointDeclaration )
	{
		this( serviceName, javadocServUrl, endpointDeclaration, null );
	}

	/**
	 * @param contractClass
	 *            the interface whose Javadoc the pages of the endpoints link, <code>null</code> for the endpoint
	 *            classes
	 */
	public WsServlet( String serviceName, URL javadocServUrl, String endpointDeclaration, Class<?> contractClass )
	{
		this.serviceName = serviceName;
		this.javadocServUrl = javadocServUrl;
		this.endpointDeclaration = endpointDeclaration;
		this.contractClass = contractClass;
	}

	@Override
	public String getServletName()
	{
		return serviceName;
	}

	@Override
	public void servletDeployed( ServletContext servletContext, String urlPattern )
	{
		// JAX-WS matches "/" only exactly; the endpoints answer every path of the context
		String pattern = "/".equals( urlPattern ) ? "/*" : urlPattern;
		String declaration = String.format( endpointDeclaration, pattern );
		try
		{
			ServletAdapterList adapterList = new ServletAdapterList( servletContext, javadocServUrl, contractClass );
			DeploymentDescriptorParser<ServletAdapter> parser = new DeploymentDescriptorParser<>( Thread.currentThread().getContextClassLoader(),
					new ContextResourceLoader( servletContext ), new ContextContainer( servletContext ), adapterList );
			List<ServletAdapter> adapters = parser.parse( serviceName, new ByteArrayInputStream( declaration.getBytes( StandardCharsets.UTF_8 ) ) );
			delegate = new WSServletDelegate( adapters, servletContext );
		}
		catch ( MalformedURLException | RuntimeException e )
		{
			throw new IllegalStateException( String.format( "The endpoints of '%s' cannot be created from:%n%s", serviceName, declaration ), e );
		}
	}

	@Override
	public void servletUndeployed( ServletContext servletContext )
	{
		WSServletDelegate d = delegate;
		delegate = null;
		if ( d != null )
		{
			d.destroy();
		}
	}

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException
	{
		WSServletDelegate d = delegate();
		if ( req.getQueryString() == null && d.adapters.size() == 1 )
		{
			// the page of the endpoint itself (with its links) rather than the list of all endpoints
			try
			{
				d.adapters.get( 0 ).handle( getServletContext(), req, resp );
			}
			catch ( java.io.IOException ioe )
			{
				throw new ServletException( ioe );
			}
			return;
		}
		d.doGet( req, resp, getServletContext() );
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException
	{
		delegate().doPost( req, resp, getServletContext() );
	}

	@Override
	protected void doPut( HttpServletRequest req, HttpServletResponse resp ) throws ServletException
	{
		delegate().doPut( req, resp, getServletContext() );
	}

	@Override
	protected void doDelete( HttpServletRequest req, HttpServletResponse resp ) throws ServletException
	{
		delegate().doDelete( req, resp, getServletContext() );
	}

	private WSServletDelegate delegate() throws ServletException
	{
		WSServletDelegate d = delegate;
		if ( d == null )
		{
			throw new ServletException( String.format( "The endpoints of '%s' are not deployed.", serviceName ) );
		}
		return d;
	}

	/** Finds the resources the declaration names (WSDL, schemas) in the servlet context. */
	private static final class ContextResourceLoader implements ResourceLoader
	{
		private final ServletContext context;

		ContextResourceLoader( ServletContext context )
		{
			this.context = context;
		}

		@Override
		public URL getResource( String resource ) throws MalformedURLException
		{
			return context.getResource( resource );
		}

		@Override
		public URL getCatalogFile() throws MalformedURLException
		{
			return getResource( "/WEB-INF/jax-ws-catalog.xml" );
		}

		@Override
		public Set<String> getResourcePaths( String path )
		{
			return context.getResourcePaths( path );
		}
	}

	/** Gives the endpoints their servlet context. */
	private static final class ContextContainer extends Container
	{
		private final ServletContext context;

		ContextContainer( ServletContext context )
		{
			this.context = context;
		}

		@Override
		public <T> T getSPI( Class<T> spiType )
		{
			return spiType == ServletContext.class ? spiType.cast( context ) : null;
		}
	}

}
