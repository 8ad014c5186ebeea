package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/** Transfer object of an entry of the work history, as the log manager's web service hands it on. */
@XmlType(name = "WorkHistEntry")
public class WorkHistEntry implements Serializable {
	private static final long serialVersionUID = 1L;
}
