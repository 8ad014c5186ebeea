package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over process instance IDs, with the data of the iterator. */
@XmlType(name = "InstIdInitialRemoteIteratorData")
public class InstIdInitialRemoteIteratorData extends InitialRemoteIteratorData<UUID> {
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
