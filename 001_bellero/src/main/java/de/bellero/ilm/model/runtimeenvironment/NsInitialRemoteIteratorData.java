package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over activities with their node states, with the data of the iterator. */
@XmlType(name = "NsInitialRemoteIteratorData")
public class NsInitialRemoteIteratorData extends InitialRemoteIteratorData<ActivityWithNodeState> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid ActivityWithNodeState> content;

	@Override
	public List<ActivityWithNodeState> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<ActivityWithNodeState> contentAbstract) {
		content = contentAbstract;
	}
}
