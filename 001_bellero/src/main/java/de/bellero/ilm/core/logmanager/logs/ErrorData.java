package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/** Transfer object of an error the log manager recorded, as the log manager's web service hands it on. */
@XmlType(name = "ErrorData")
public class ErrorData implements Serializable {
	private static final long serialVersionUID = 1L;
}
