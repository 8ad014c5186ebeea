package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the context of an activity's session in its runtime environment, without the session itself. */
@XmlType(name = "IncompleteSessionContext")
public class IncompleteSessionContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The activity. */
	@Valid
	public EbpInstanceReference ebpInstRef;

	/** The user attributes of the context. */
	public Map<String, String> userAttributes;
}
