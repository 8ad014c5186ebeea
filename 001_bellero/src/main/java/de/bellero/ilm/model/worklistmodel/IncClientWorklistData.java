package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of a further page of a client's worklist. */
@XmlType(name = "IncClientWorklistData")
public class IncClientWorklistData extends IncWorklistData<ClientWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** The ID the client's worklist has. */
	public Long clientWorklistId;

	/** The items of the page. */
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
