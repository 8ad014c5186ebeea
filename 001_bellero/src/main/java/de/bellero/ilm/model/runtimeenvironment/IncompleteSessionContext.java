package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.Enquiry;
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

	/** The data of the activity. */
	@Valid
	public DataContext dataContext;

	/** The activity being executed. */
	@Valid
	public ActivityInstance actInstance;

	/** The open enquiry, <code>null</code> for none. */
	@Valid
	public Enquiry currentEnq;

	/** The replied enquiry, <code>null</code> for none. */
	@Valid
	public Enquiry repliedEnq;

	/** The user attributes of the context. */
	public Map<String, String> userAttributes;
}
