package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.communicationservices.RestCommunicationService;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;

/**
 * A registry of a node, never started (its start includes the licence step); the thread that creates it may get
 * services through it, which starts them.
 */
public class TestNode extends DefaultServiceRegistry {

	public TestNode(final UrlConfigurationManager confMgr, final Configuration configuration, final Registry registry)
	throws ConfigurationException {
		super(confMgr, configuration, registry);
		privilegeThread();
	}

	/**
	 * @return the node <code>web</code> of the cluster <code>cluster</code> with its global registry and the REST
	 *         communication service on the servlet container on a free port of 127.0.0.1 (with the Javadoc of the
	 *         directory), and the given settings
	 */
	public static TestNode web(final Path javadoc, final String... keysAndValues) throws Exception {
		final BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		final String[] web = { "ClusterName", "cluster", "InstanceName", "web", "GlobalStubProxyAnnotationCacheSize", "10",
			"GlobalStubProxyLazyMethodValidTime", "0", "Components.GlobalRegistry", "de.bellero.adept2.base.globalregistry.GlobalRegistry",
			"GlobalRegistry.Implementation", "de.bellero.adept2.base.globalregistry.defaultimplementation.DefaultGlobalRegistry",
			"Components.CommunicationService", CommunicationService.class.getName(), "Instances.CommunicationService", "REST",
			"REST.Implementation", RestCommunicationService.class.getName(), "Components.ServletService", ServletService.class.getName(),
			"ServletService.Implementation", "de.bellero.adept2.base.servletcontainer.defaultimplementation.JettyServletService",
			"ServletService.Host", "127.0.0.1", "ServletService.ExternalHost", "127.0.0.1", "ServletService.Port", "0",
			"Components.JavadocService", "de.bellero.adept2.base.javadoc.JavadocService", "JavadocService.Implementation",
			"de.bellero.adept2.base.javadoc.defaultimplementation.DefaultJavadocService", "JavadocService.Directory", javadoc.toString() };
		for (final String[] settings : new String[][] { web, keysAndValues }) {
			for (int i = 0; i < settings.length; i += 2) {
				conf.addProperty(settings[i], settings[i + 1]);
			}
		}
		final TestNode ret = new UrlConfigurationManager(conf, Map.of()).createRegistry(TestNode.class, conf, null);
		final URI[] uris = { URI.create("local:/web/web") };
		ret.init(uris, uris);
		return ret;
	}

	/** @return a new session of the registry */
	public SessionToken session() {
		return createSession();
	}
}
