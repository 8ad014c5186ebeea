package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over template IDs. */
@XmlType(name = "TemplIdRemoteIteratorData")
public class TemplIdRemoteIteratorData extends RemoteIteratorData<UUID> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid UUID> content;

	@Override
	public List<UUID> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<UUID> contentAbstract) {
		content = contentAbstract;
	}
}
