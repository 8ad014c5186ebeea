package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/** The registry of the node <code>node</code> of the cluster <code>cluster</code>, with the services of its configuration. */
public class TestRegistry extends LocalServiceRegistry {

	public TestRegistry(final UrlConfigurationManager confMgr, final Configuration configuration, final Registry registry)
	throws ConfigurationException {
		super(confMgr, configuration, registry, null);
	}

	/** @return the registry, created from the configuration as the platform creates its registries; not started */
	public static TestRegistry create(final Configuration configuration) throws ConfigurationException {
		return new UrlConfigurationManager(configuration, Map.of()).createRegistry(TestRegistry.class, configuration, null);
	}

	@Override
	public String getInstanceName() {
		return "node";
	}

	@Override
	public String getClusterName() {
		return "cluster";
	}
}
