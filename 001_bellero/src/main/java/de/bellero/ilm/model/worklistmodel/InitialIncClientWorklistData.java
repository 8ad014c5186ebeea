package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the first page of a client's worklist, with how it is kept up to date. */
@XmlType(name = "IlmInitialIncClientWorklistData")
public class InitialIncClientWorklistData extends InitialIncWorklistData<ClientWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** The ID the client's worklist has. */
	public Long clientWorklistId;

	/** How the client's worklist is kept up to date. */
	@Valid
	public WorklistUpdateConfiguration wuConf;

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
