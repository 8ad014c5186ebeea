/*
 * Serves remote iterators over qualified agents by binding the generic remote iterator web service
 * to the agent type of the exported service, the ILM agent type and the data objects of the first
 * and later pages.
 */
package de.bellero.ilm.ws.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Serves remote iterators over qualified agents.
 */
public class QaRemoteIteratorWebService extends
		RemoteIteratorWebService<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, QualifiedAgent, QaInitialRemoteIteratorData, QaRemoteIteratorData> {

	/**
	 * @param parent
	 *            the web service the iterators belong to
	 */
	public QaRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
		// Hands over the constructors of the initial and later iterator data and the conversion of
		// each agent to its ILM form.
		super(QaInitialRemoteIteratorData::new, QaRemoteIteratorData::new, Transformation::toIlm, parent);
	}
}
