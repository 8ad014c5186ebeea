/*
 * Stand-in: a plain service for engine parts that this repository does not contain and that other services require
 * by their component type, such as the global transaction manager and the activity repository, which the global
 * provider requires.
 */
package de.bellero.adept2.core;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine services that the global provider requires by their component types, the global
 * transaction manager and the activity repository.
 * A service that its registry creates, starts and shuts down and that offers nothing else. Its component type is
 * declared with the interface {@link ADEPT2Service}.
 */
public class EngineServiceStandIn
extends AbstractADEPT2Service {

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry as seen by this service
	 */
	public EngineServiceStandIn(final Configuration configuration, final Registry registry) {
		super(configuration, registry, ADEPT2Service.class);
	}
}
