package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over activities with their states in the runtime environment, with the data of the iterator. */
@XmlType(name = "AsInitialRemoteIteratorData")
public class AsInitialRemoteIteratorData extends InitialRemoteIteratorData<ActivityWithActState> {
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
