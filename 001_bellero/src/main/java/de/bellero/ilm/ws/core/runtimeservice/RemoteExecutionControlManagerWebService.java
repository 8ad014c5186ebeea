package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

/**
 * The part of the runtime service's web service for the control of the executions of activities on clients. The
 * operations of this part are not in this repository.
 */
public class RemoteExecutionControlManagerWebService extends AbstractSubResourceWebService<RuntimeService> {

	public RemoteExecutionControlManagerWebService(RuntimeService service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
}
