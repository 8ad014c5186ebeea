package de.bellero.ilm.model.runtimeenvironment;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the context of an activity's session in its runtime environment, with the session. */
@XmlType(name = "SimpleSessionContext")
public class SimpleSessionContext extends IncompleteSessionContext {
	private static final long serialVersionUID = 1L;

	/** The ID of the session. */
	@NotNull
	@XmlElement(required = true)
	public String sessionId;

	/** Whether an interrupted execution is resumed from a savepoint. */
	public boolean resumed;

	/** The savepoint to resume from, <code>null</code> for none. */
	public String savepoint;

	/** Whether the activity is executed as a test of its component. */
	public boolean testMode;

	/** Whether the activity is only viewed. */
	public boolean viewOnly;
}
