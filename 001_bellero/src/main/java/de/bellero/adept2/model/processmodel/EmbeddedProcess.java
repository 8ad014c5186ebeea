package de.bellero.adept2.model.processmodel;

/**
 * A subprocess whose template is embedded in the node; its parameters are the process input and
 * output parameters of that template.
 */
public interface EmbeddedProcess
extends LightWeightProcess {

	/** @return the embedded template */
	Template getTemplate();
}
