package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Changes template-level properties: name, description, supervisor agent, input and output
 * parameters. A changeable template can always change them.
 */
public class UpdateTemplate {

	protected static final Logger logger = LoggerTools.getLogger(UpdateTemplate.class);

	/**
	 * @param templateID the template ID
	 * @param checkReport a report, may be {@code null}
	 * @param templateProperties the properties to change
	 * @return {@code true}: the properties of a changeable template can be changed
	 */
	public static boolean isPossible(final UUID templateID, final CheckReport checkReport,
		final TemplateProperty... templateProperties) {
		return true;
	}

	/**
	 * Sets the given properties of the template; the value of a property not given is not used.
	 *
	 * @param template the template
	 * @param newName the new name
	 * @param newDescription the new description
	 * @param newSupervisorAgent the new supervisor agent
	 * @param newInputParameters the new input parameters
	 * @param newOutputParameters the new output parameters
	 * @param updateManager the update manager, may be {@code null}
	 * @param templateProperties the properties to change
	 * @throws IllegalArgumentException if the value of a property to change is {@code null}
	 */
	public static void performOperation(final ChangeableTemplate template, final String newName, final String newDescription,
		final QualifiedAgent newSupervisorAgent, final Set<ProcessModelParameter> newInputParameters,
		final Set<ProcessModelParameter> newOutputParameters, final UpdateManager updateManager,
		final TemplateProperty... templateProperties) {
		for (final TemplateProperty p : templateProperties) {
			final Object value;
			switch (p) {
				case NAME:
					value = newName;
					break;
				case DESCRIPTION:
					value = newDescription;
					break;
				case SUPERVISOR_AGENT:
					value = newSupervisorAgent;
					break;
				case INPUT_PARAMETER:
					value = newInputParameters;
					break;
				case OUTPUT_PARAMETER:
					value = newOutputParameters;
					break;
				default:
					throw new IllegalArgumentException("Template property " + p + " is unknown!");
			}
			if (value == null) {
				throw new IllegalArgumentException("Invalid template property: " + p + " is null!");
			}
		}
		for (final TemplateProperty p : templateProperties) {
			switch (p) {
				case NAME:
					template.setName(newName);
					break;
				case DESCRIPTION:
					template.setDescription(newDescription);
					break;
				case SUPERVISOR_AGENT:
					template.setSupervisorAgent(newSupervisorAgent);
					break;
				case INPUT_PARAMETER:
					template.setInputParameters(newInputParameters);
					break;
				default:
					template.setOutputParameters(newOutputParameters);
					break;
			}
		}
		if (updateManager != null && templateProperties.length > 0) {
			updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS);
		}
	}
}
