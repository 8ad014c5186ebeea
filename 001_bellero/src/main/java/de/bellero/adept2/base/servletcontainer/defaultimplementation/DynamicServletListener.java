package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Links the Jetty context life cycle to the DynamicServlet callbacks. It is registered before the
 * context starts, so servletDeployed runs during start and servletUndeployed on stop.
 */
public class DynamicServletListener implements ServletContextListener {
	protected final DynamicServlet servlet;
	protected final String urlPattern;

	/**
	 * Constructs a new servlet context listener calling the given servlet on
	 * startup.
	 * 
	 * @param servlet --
	 *            the servlet to notify.
	 * @param urlPattern --
	 *            the servlet's servlet URL mapping.
	 */
	public DynamicServletListener(DynamicServlet servlet, String urlPattern) {
		this.servlet = servlet;
		this.urlPattern = urlPattern;
	}

	/**
	 * @see ServletContextListener#contextInitialized(ServletContextEvent)
	 */
	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		// Passes the mapping the servlet was added with, which is "/" when none was given.
		servlet.servletDeployed(sce.getServletContext(), this.urlPattern);
	}

	/**
	 * @see ServletContextListener#contextDestroyed(ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		servlet.servletUndeployed(sce.getServletContext());
	}
}
