package de.bellero.ilm.model.runtimeenvironment;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of the state of an activity in its runtime environment. Its values are those of the runtime
 * environment's activity state, which the runtime service's web service hands on.
 */
@XmlType(name = "ActivityState")
public class ActivityState implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The state of the activity. */
	@NotNull
	@XmlElement(required = true)
	public de.bellero.adept2.model.runtimeenvironment.ActivityState.State state;

	/** The last signal the activity was given in its runtime environment, <code>null</code> for none. */
	public String lastSignal;
}
