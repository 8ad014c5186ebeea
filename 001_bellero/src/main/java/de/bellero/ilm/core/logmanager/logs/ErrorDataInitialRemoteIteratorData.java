package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over errors of the log, with the data of the iterator. */
@XmlType(name = "ErrorDataInitialRemoteIteratorData")
public class ErrorDataInitialRemoteIteratorData extends InitialRemoteIteratorData<ErrorData> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid ErrorData> content;

	@Override
	public List<ErrorData> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<ErrorData> contentAbstract) {
		content = contentAbstract;
	}
}
