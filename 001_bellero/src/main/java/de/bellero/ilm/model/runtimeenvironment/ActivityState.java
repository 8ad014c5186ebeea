package de.bellero.ilm.model.runtimeenvironment;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of the state of an activity in its runtime environment. Its values are those of the runtime
 * environment's activity state, which the runtime service's web service hands on.
 */
@XmlType(name = "ActivityState")
public class ActivityState implements Serializable {
	private static final long serialVersionUID = 1L;
}
