package de.bellero.ilm.model.processmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the execution of an executable business process: a node iteration of a process instance. */
@XmlType(name = "EbpInstanceReference")
public class EbpInstanceReference implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The ID of the process instance. */
	@NotNull
	@XmlElement(required = true)
	public UUID instanceId;

	/** The ID of the node. */
	@NotNull
	@XmlElement(required = true)
	public Integer nodeId;

	/** The iteration of the node. */
	@NotNull
	@XmlElement(required = true)
	public Integer nodeIteration;
}
