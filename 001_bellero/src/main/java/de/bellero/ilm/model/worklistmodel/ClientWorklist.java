package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of a worklist as a client keeps it. */
@XmlType(name = "ClientWorklist")
public class ClientWorklist extends Worklist<ClientWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** The ID the client gave the worklist. */
	public Long clientWorklistId;

	/** The items. */
	public List<@Valid ClientWorklistItem> items;

	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		return items;
	}

	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> items) {
		this.items = items;
	}
}
