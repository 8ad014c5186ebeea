package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of how a client worklist is kept up to date. */
@XmlType(name = "WorklistUpdateConfiguration")
public class WorklistUpdateConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of items from which the update mode changes. */
	public Integer updateModeThreshold;

	/** The update intervals in milliseconds by priority. */
	public Map<Integer, Long> updateIntervals;

	/**
	 * The number of changes up to which an update is sent with its items, -1 for always; beyond it only a notification
	 * is sent.
	 */
	public Integer incrementalUpdateThreshold;

	/** The items shown, <code>null</code> for all. */
	public PredefinedFilter filter;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
