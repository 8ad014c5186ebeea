package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over activities with their node states. */
@XmlType(name = "NsRemoteIteratorData")
public class NsRemoteIteratorData extends RemoteIteratorData<ActivityWithNodeState> {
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
