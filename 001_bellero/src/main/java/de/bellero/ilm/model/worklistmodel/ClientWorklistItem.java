package de.bellero.ilm.model.worklistmodel;

import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of a worklist item as a client shows it to one agent, with the values the agent set. */
@XmlType(name = "ClientWorklistItem")
public class ClientWorklistItem extends WorklistItem {

	private static final long serialVersionUID = 1L;

	/** The worklist the item is on. */
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;

	/** The title the agent set, <code>null</code> for none. */
	public String individualTitle;

	/** The description the agent set, <code>null</code> for none. */
	public String individualDescription;

	/** The priority the agent set. */
	public Integer individualPriority;

	/** The user attributes the agent set. */
	public Map<@NotBlank String, String> individualUserAttributes;
}
