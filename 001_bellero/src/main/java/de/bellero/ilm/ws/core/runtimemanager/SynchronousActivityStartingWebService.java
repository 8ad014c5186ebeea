package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

/**
 * The part of the runtime manager's web service for the synchronous starting of activities. The operations of this
 * part are not in this repository.
 */
public class SynchronousActivityStartingWebService extends AbstractSubResourceWebService<RuntimeManager> {

	public SynchronousActivityStartingWebService(RuntimeManager service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
}
