package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over entries of the work history. */
@XmlType(name = "WorkHistEntryRemoteIteratorData")
public class WorkHistEntryRemoteIteratorData extends RemoteIteratorData<WorkHistEntry> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid WorkHistEntry> content;

	@Override
	public List<WorkHistEntry> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<WorkHistEntry> contentAbstract) {
		content = contentAbstract;
	}
}
