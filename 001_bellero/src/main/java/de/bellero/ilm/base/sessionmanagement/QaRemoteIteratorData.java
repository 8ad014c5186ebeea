package de.bellero.ilm.base.sessionmanagement;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** A page of a remote iterator over qualified agents. */
@XmlType(name = "QaRemoteIteratorData")
public class QaRemoteIteratorData extends RemoteIteratorData<QualifiedAgent> {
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
