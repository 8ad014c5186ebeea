package de.bellero.adept2.base.servletcontainer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * A servlet that is also told when it is put into and taken out of a servlet context, and which
 * URL pattern it was mapped to.
 */
public interface DynamicServlet extends Servlet
{
	/**
	 * @return The servlet name to be used.
	 */
	String getServletName();

    /**
     * Callback for when a servlet is deployed to some servlet engine
     *
     * @param servletContext
     *            -- Servlet context servlet was deployed to
     * @param urlPattern
     *            -- the url pattern used to access the servlet
     */
    public void servletDeployed(ServletContext servletContext, String urlPattern);


    /**
     * Callback for when a servlet is undeployed from the servlet engine
     *
     * @param servletContext
     *            -- Servlet context servlet was deployed to
     */
    public void servletUndeployed(ServletContext servletContext);

}
