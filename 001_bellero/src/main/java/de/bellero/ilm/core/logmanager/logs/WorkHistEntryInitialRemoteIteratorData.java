package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over entries of the work history, with the data of the iterator. */
@XmlType(name = "WorkHistEntryInitialRemoteIteratorData")
public class WorkHistEntryInitialRemoteIteratorData extends InitialRemoteIteratorData<WorkHistEntry> {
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
