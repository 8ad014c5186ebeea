package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

/**
 * The part of the runtime service's web service for the runtime environments of the activities that clients
 * execute. The operations of this part are not in this repository.
 */
public class RemoteRuntimeEnvironmentWebService extends AbstractSubResourceWebService<RuntimeService> {

	public RemoteRuntimeEnvironmentWebService(RuntimeService service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
}
