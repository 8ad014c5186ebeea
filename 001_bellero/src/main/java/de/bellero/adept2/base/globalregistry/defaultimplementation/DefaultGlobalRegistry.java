package de.bellero.adept2.base.globalregistry.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.service.Registry;

import org.apache.commons.configuration2.Configuration;

/**
 * The global registry run as a local service of a node, keeping the publications in memory.
 */
public class DefaultGlobalRegistry extends AbstractGlobalRegistry
{
	public DefaultGlobalRegistry( Configuration configuration, Registry registry ) throws ConfigurationException
	{
		super( configuration, registry );
	}
}
