package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over entries of the execution history, with the data of the iterator. */
@XmlType(name = "ExecHistEntryInitialRemoteIteratorData")
public class ExecHistEntryInitialRemoteIteratorData extends InitialRemoteIteratorData<ExecHistEntry> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid ExecHistEntry> content;

	@Override
	public List<ExecHistEntry> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<ExecHistEntry> contentAbstract) {
		content = contentAbstract;
	}
}
