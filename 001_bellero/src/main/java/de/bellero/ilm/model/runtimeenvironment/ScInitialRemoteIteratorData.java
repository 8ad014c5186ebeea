package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over session contexts of activities, with the data of the iterator. */
@XmlType(name = "ScInitialRemoteIteratorData")
public class ScInitialRemoteIteratorData extends InitialRemoteIteratorData<IncompleteSessionContext> {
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
