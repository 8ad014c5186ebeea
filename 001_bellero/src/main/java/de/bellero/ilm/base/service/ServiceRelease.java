package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/** Transfer object of the release of a service. */
@XmlType(name = "ServiceRelease")
public class ServiceRelease implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The version. */
	public String version;

	/** The build date. */
	public String buildDate;
}
