package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the first page of a worklist as the worklist manager administers it. */
@XmlType(name = "IlmInitialIncAdminWorklistData")
public class InitialIncAdminWorklistData extends InitialIncWorklistData<AdministrativeWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** The items of the page. */
	public List<@Valid AdministrativeWorklistItem> items;

	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		return items;
	}

	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> items) {
		this.items = items;
	}
}
