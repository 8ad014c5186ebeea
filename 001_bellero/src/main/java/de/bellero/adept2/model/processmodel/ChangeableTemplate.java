package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.util.Set;

/**
 * A template that can be changed, through its change primitives and its setters.
 */
public interface ChangeableTemplate
extends Template, ChangePrimitives {

	/** @param name the new name */
	void setName(String name);

	/** @param description the new description */
	void setDescription(String description);

	/** @param supervisorAgent the new supervisor agent */
	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	/** @param inputParameters the new process input parameters */
	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	/** @param outputParameters the new process output parameters */
	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
