package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over entries of the execution history. */
@XmlType(name = "ExecHistEntryRemoteIteratorData")
public class ExecHistEntryRemoteIteratorData extends RemoteIteratorData<ExecHistEntry> {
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
