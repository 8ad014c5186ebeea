package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/** Transfer object of the name of a service instance in its node and cluster. */
@XmlType(name = "ServiceInstanceName")
public class ServiceInstanceName implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The name of the cluster. */
	public String clusterName;

	/** The name of the node. */
	public String nodeName;

	/** The name of the service instance. */
	public String instanceName;
}
