/*
 * Serves a directory of Javadoc files over HTTP. start looks up the ServletService and deploys a
 * Jetty DefaultServlet under the configured context, with the directory as its resource base. It
 * keeps the URL that the deployment returns, which getServletBaseUrl hands out. shutdown undeploys
 * the servlet again and clears the URL, so the URL is null before start and after shutdown.
 */
package de.bellero.adept2.base.javadoc.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.javadoc.JavadocService;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Serves the files of a Javadoc directory through the servlet service, under <code>&lt;base URL&gt;/&lt;Context&gt;/</code>.
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultJavadocService.CONF_CONTEXT, defaultValue = "javadoc", description = "The context path under which the Javadoc is served."),
		@Property(name = DefaultJavadocService.CONF_DIRECTORY, defaultValue = "${arflow:arflow.datadir}/javadoc", description = "The directory holding the Javadoc tree. A missing directory is served as empty.") })
public class DefaultJavadocService extends AbstractAuthenticatedService implements JavadocService
{
	protected static final String CONF_CONTEXT = "Context";

	protected static final String CONF_DIRECTORY = "Directory";

	protected final String context;

	protected final File directory;

	protected ServletService servletService;

	// Volatile because getServletBaseUrl reads it without locking while start and shutdown write
	// it; null means nothing is deployed.
	protected volatile URL servletBaseUrl;

	public DefaultJavadocService( Configuration configuration, Registry registry ) throws ConfigurationException
	{
		super( configuration, registry, new String[] { "ServletService" }, new String[0], JavadocService.class );
		this.context = configuration.getString( CONF_CONTEXT );
		// The directory is not checked here; a relative path is resolved against the working
		// directory when start takes its absolute path.
		this.directory = new File( configuration.getString( CONF_DIRECTORY ) );
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		servletService = registry.getServiceOfType( createSession(), "ServletService", ServletService.class );
		Map<String, String> params = new HashMap<>();
		// resourceBase tells DefaultServlet which directory to serve; dirAllowed false stops it
		// from listing directories, so only files named in a request are returned.
		params.put( "resourceBase", directory.getAbsolutePath() );
		params.put( "dirAllowed", "false" );
		try
		{
			// The returned URL is the base under which class pages are found by their relative
			// path.
			servletBaseUrl = servletService.deployWebApp( context, null, new DynamicServletWrapper( context, new DefaultServlet() ), params,
					null, "/" );
		}
		catch ( ServletDeploymentException sde )
		{
			// A failed deployment aborts the start of the service.
			throw new AbortServiceException( String.format( "The Javadoc in '%s' cannot be served.", directory ), sde );
		}
	}

	@Override
	public void shutdown( boolean emergency )
	{
		// Skips the undeploy for a service that never deployed, where servletService may still be
		// null.
		if ( servletBaseUrl != null )
		{
			// Cleared before undeploying, so readers stop handing out the URL even if the undeploy
			// fails.
			servletBaseUrl = null;
			try
			{
				servletService.undeployWebApp( context, context );
			}
			catch ( ServletDeploymentException sde )
			{
				// A failure is only logged, so the base shutdown still runs.
				logger.warning( "The Javadoc could not be undeployed: " + sde.getMessage() );
			}
		}
		super.shutdown( emergency );
	}

	@Override
	public URL getServletBaseUrl()
	{
		return servletBaseUrl;
	}
}
