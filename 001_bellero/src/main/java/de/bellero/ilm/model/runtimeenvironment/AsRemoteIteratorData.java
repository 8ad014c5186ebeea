package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over activities with their states in the runtime environment. */
@XmlType(name = "AsRemoteIteratorData")
public class AsRemoteIteratorData extends RemoteIteratorData<ActivityWithActState> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid ActivityWithActState> content;

	@Override
	public List<ActivityWithActState> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<ActivityWithActState> contentAbstract) {
		content = contentAbstract;
	}
}
