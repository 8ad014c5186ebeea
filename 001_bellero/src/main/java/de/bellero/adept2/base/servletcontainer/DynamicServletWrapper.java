package de.bellero.adept2.base.servletcontainer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Makes a plain servlet a {@link DynamicServlet} under a name: every servlet call goes to the wrapped servlet; the
 * deploy and undeploy callbacks need nothing of it.
 */
public class DynamicServletWrapper extends HttpServlet implements DynamicServlet
{
	private static final long serialVersionUID = 1L;

	private final String servletName;

	private final HttpServlet delegate;

	/**
	 * @param servletName
	 *            the name of the servlet in its context
	 * @param delegate
	 *            the servlet that handles the requests
	 */
	public DynamicServletWrapper( String servletName, HttpServlet delegate )
	{
		this.servletName = servletName;
		this.delegate = delegate;
	}

	@Override
	public String getServletName()
	{
		return servletName;
	}

	@Override
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );
		delegate.init( config );
	}

	@Override
	public void service( ServletRequest req, ServletResponse res ) throws ServletException, IOException
	{
		delegate.service( req, res );
	}

	@Override
	public void destroy()
	{
		delegate.destroy();
		super.destroy();
	}

	@Override
	public void servletDeployed( ServletContext servletContext, String urlPattern )
	{
		// the wrapped servlet is initialised by the container
	}

	@Override
	public void servletUndeployed( ServletContext servletContext )
	{
		// the wrapped servlet is destroyed by the container
	}
}
