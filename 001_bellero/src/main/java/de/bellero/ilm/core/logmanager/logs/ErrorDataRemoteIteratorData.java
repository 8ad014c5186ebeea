package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over errors of the log. */
@XmlType(name = "ErrorDataRemoteIteratorData")
public class ErrorDataRemoteIteratorData extends RemoteIteratorData<ErrorData> {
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
