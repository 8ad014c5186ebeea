package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of an activity with its state in the runtime environment. */
@XmlType(name = "ActivityWithActState")
public class ActivityWithActState extends ActivityState {
	private static final long serialVersionUID = 1L;

	/** The activity. */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public EbpInstanceReference activity;
}
