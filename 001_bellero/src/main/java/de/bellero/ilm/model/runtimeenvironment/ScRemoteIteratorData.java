package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over session contexts of activities. */
@XmlType(name = "ScRemoteIteratorData")
public class ScRemoteIteratorData extends RemoteIteratorData<IncompleteSessionContext> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid IncompleteSessionContext> content;

	@Override
	public List<IncompleteSessionContext> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<IncompleteSessionContext> contentAbstract) {
		content = contentAbstract;
	}
}
