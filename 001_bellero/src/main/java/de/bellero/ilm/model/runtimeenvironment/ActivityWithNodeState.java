/*
 * Serialisable, XML-bound pairing of an activity reference with its node state; both fields are
 * required, and the reference is validated in cascade.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML payloads name this type ActivityWithActState, not after the class.
 */
@XmlType(name = "ActivityWithActState")
public class ActivityWithNodeState implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;

	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeState state;

}
