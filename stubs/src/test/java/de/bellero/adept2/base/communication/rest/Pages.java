package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.common.collection.ListRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/** A service handing out remote iterators, exported over REST by {@code de.bellero.ilm.ws.rest...PagesRest}. */
public interface Pages extends ADEPT2Service {

	/** @return an iterator over n IDs (0, 1, ... as the least significant bits) */
	RemoteIterator<List<UUID>> ids(int n);

	/** The service as the registry creates it. */
	class Impl extends AbstractAuthenticatedService implements Pages {
		public Impl(Configuration configuration, Registry registry) throws ConfigurationException {
			super(configuration, registry, Pages.class);
		}

		@Override
		public RemoteIterator<List<UUID>> ids(int n) {
			List<UUID> ids = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				ids.add(new UUID(0, i));
			}
			return new ListRemoteIterator<>(ids);
		}
	}
}
