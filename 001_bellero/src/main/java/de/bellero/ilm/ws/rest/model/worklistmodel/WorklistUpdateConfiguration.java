package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.PredefinedFilter;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlType;

/** How a client worklist is kept up to date, as a REST client gives it. */
@XmlType(name = "RestWorklistUpdateConfiguration")
public class WorklistUpdateConfiguration {

	/** The number of items from which the update mode changes. */
	@PositiveOrZero
	public Integer updateModeThreshold;

	/** The update intervals in milliseconds by priority. */
	public Map<Integer, Long> updateIntervals;

	/**
	 * The number of changes up to which an update is pushed with its items; beyond it only a notification is pushed (0
	 * for notifications only). Without it, updates are always pushed with their items.
	 */
	public Integer incrementalUpdateThreshold;

	/** The items shown, <code>null</code> for all. */
	public PredefinedFilter filter;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
