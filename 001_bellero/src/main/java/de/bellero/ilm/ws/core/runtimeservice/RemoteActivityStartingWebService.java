package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

/**
 * The part of the runtime service's web service for the starting of activities that clients execute. The
 * operations of this part are not in this repository.
 */
public class RemoteActivityStartingWebService extends AbstractSubResourceWebService<RuntimeService> {

	public RemoteActivityStartingWebService(RuntimeService service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
}
