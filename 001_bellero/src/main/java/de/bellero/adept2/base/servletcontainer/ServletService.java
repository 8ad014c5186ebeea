package de.bellero.adept2.base.servletcontainer;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;
import java.util.Map;

public interface ServletService extends ADEPT2Service
{
	/**
	 * Figures out and returns the base URL of the embedded servlet-engine: e.g.
	 * "http://localhost:8080/"
	 * 
	 * @return an URL to the base of the servlet-engine
	 */
	URL getBaseURL();

	/**
	 * Deploys the given {@link DynamicServlet} from a context defined as
	 * {@code hierarchicalContext} using the base-URL of the servlet-engine as
	 * its base.
	 * <p>
	 * EXAMPLE:
	 * <ol>
	 * <li>assuming that the base-address of the servlet-engine is:
	 * "https://127.0.0.1:9090/"
	 * <li>and "com/external/org/app" as {@code hierarchicalContext} is defined.
	 * </ol>
	 * Then the deployed servlet will be reachable at
	 * "https://127.0.0.1:9090/com/external/org/app/".
	 * <p>
	 * Though the context may use hierarchies, they can be neither matched nor
	 * used as filter- or resource-lookups in NON-ROOT resources.
	 * 
	 * @param hierarchicalContext --
	 *            may use the separator '/'.
	 * @param servlet --
	 *            servlets to deploy.
	 * @param contextAttrs --
	 *            context attributes to use for the servlet.
	 * @return the context URL of the deployed servlet.
	 * @throws ServletDeploymentException
	 */
	URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs) throws ServletDeploymentException;

	/**
	 * Deploys the given {@link DynamicServlet} from a context defined as
	 * {@code hierarchicalContext} using the base-URL of the servlet-engine as
	 * its base.
	 * <p>
	 * EXAMPLE:
	 * <ol>
	 * <li>assuming that the base-address of the servlet-engine is:
	 * "https://127.0.0.1:9090/"
	 * <li>and "com/external/org/app" as {@code hierarchicalContext} is defined.
	 * </ol>
	 * Then the deployed servlet will be reachable at
	 * "https://127.0.0.1:9090/com/external/org/app/".
	 * <p>
	 * Though the context may use hierarchies, they can be neither matched nor
	 * used as filter- or resource-lookups in NON-ROOT resources.
	 * 
	 * @param hierarchicalContext --
	 *            may use the separator '/'.
	 * @param baseClass --
	 *            a class from whose resource lookup path the static content
	 *            support will use the contents.
	 *            <p>
	 *            <code>null</code> to disable.
	 * @param servlet --
	 *            servlets to deploy.
	 * @param initParams --
	 *            optional servlet initialization parameters that can be
	 *            retrieved with {@link ServletConfig#getInitParameter(String)}
	 *            and {@link ServletConfig#getInitParameterNames()}. Can be
	 *            {@code null}.
	 * @param contextAttrs --
	 *            context attributes to use for the servlet.
	 * @param urlMapping --
	 *            the servlets URL mapping, see
	 *            {@link ServletContextHandler#addServlet(String, String)}.
	 * @return the context URL of the deployed servlet.
	 * @throws ServletDeploymentException
	 */
	URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet, Map<String, String> initParams, Map<String, Object> contextAttrs,
			String urlMapping) throws ServletDeploymentException;

	/**
	 * Undeploys a {@link DynamicServlet} that is bound to the specified context
	 * and uses the specified name.
	 * 
	 * @param hierarchicalContext --
	 *            may use the separator '/'.
	 * @param servletName --
	 *            the name of the servlet to remove
	 * @throws ServletDeploymentException
	 *             if the specified servlet bindings do not point to any
	 *             servlets.
	 */
	void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException;
}
