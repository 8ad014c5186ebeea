package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Adds a data element to a template or an instance.
 */
public class InsertDataElement {

	protected static final Logger logger = LoggerTools.getLogger(InsertDataElement.class);

	/**
	 * @param session the session
	 * @param processGraph the template or instance
	 * @param dataElement the data element to add; the graph stores a copy under a new ID
	 * @param updateManager the update manager, may be {@code null}
	 * @return the stored data element
	 */
	protected static DataElement performOperation(final SessionToken session, final ChangePrimitives processGraph,
		final DataElement dataElement, final UpdateManager updateManager) {
		logger.info("calling ChangePrimitive addDataElement");
		final DataElement ret = processGraph.addDataElement(dataElement);
		if (updateManager != null) {
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT);
		}
		return ret;
	}
}
