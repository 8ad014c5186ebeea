package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

/**
 * The part of the runtime service's web service for the progress of the activities that clients execute. The
 * operations of this part are not in this repository.
 */
public class RemoteProgressMonitorWebService extends AbstractSubResourceWebService<RuntimeService> {

	public RemoteProgressMonitorWebService(RuntimeService service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
}
