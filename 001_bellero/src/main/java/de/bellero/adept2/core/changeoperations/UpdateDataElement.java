package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Changes properties of a data element.
 */
public class UpdateDataElement {

	protected static final Logger logger = LoggerTools.getLogger(UpdateDataElement.class);

	/**
	 * @param template the template
	 * @param dataElement the data element
	 * @param properties the properties to change
	 * @return whether the template holds the data element
	 */
	public static boolean isPossible(final ChangeableTemplate template, final DataElement dataElement,
		final DataElementProperty... properties) {
		return isPossible((Template) template, dataElement);
	}

	/**
	 * @param instance the instance
	 * @param dataElement the data element
	 * @param properties the properties to change
	 * @return whether the instance holds the data element
	 */
	public static boolean isPossible(final ChangeableInstance instance, final DataElement dataElement,
		final DataElementProperty... properties) {
		return isPossible(instance.getTemplate(), dataElement);
	}

	private static boolean isPossible(final Template template, final DataElement dataElement) {
		return dataElement != null && template.getDataElement(dataElement.getID()) != null;
	}

	/**
	 * @param session the session
	 * @param processGraph the template or instance
	 * @param values the data element carrying the ID and the new values
	 * @param updateManager the update manager, may be {@code null}
	 * @param properties the properties to change
	 */
	protected static void performOperation(final SessionToken session, final ChangePrimitives processGraph,
		final DataElement values, final UpdateManager updateManager, final DataElementProperty... properties) {
		logger.info("calling ChangePrimitive updateDataElement");
		processGraph.updateDataElement(values, properties);
		if (updateManager != null) {
			for (final DataElementProperty property : properties) {
				if (property == DataElementProperty.IDENTIFIER) {
					updateManager.firePropertyChange(values, UpdateManager.DataElementProperties.DE_IDENTIFIER);
				}
			}
		}
	}
}
