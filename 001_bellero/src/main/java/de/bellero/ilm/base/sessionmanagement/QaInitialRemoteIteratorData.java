package de.bellero.ilm.base.sessionmanagement;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** The first page of a remote iterator over qualified agents, with the data of the iterator. */
@XmlType(name = "QaInitialRemoteIteratorData")
public class QaInitialRemoteIteratorData extends InitialRemoteIteratorData<QualifiedAgent> {
	private static final long serialVersionUID = 1L;

	/** The elements of the page, <code>null</code> if there are none. */
	public List<@Valid QualifiedAgent> content;

	@Override
	public List<QualifiedAgent> getContentAbstract() {
		return content;
	}

	@Override
	public void setContentAbstract(List<QualifiedAgent> contentAbstract) {
		content = contentAbstract;
	}
}
