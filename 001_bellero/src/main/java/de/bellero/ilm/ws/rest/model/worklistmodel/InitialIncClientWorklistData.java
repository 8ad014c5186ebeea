package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;

/**
 * The first page of a client's worklist, with how it is kept up to date. While it is not dropped, the rest is fetched
 * under <code>incWlId</code> for <code>remAliveTime</code> milliseconds.
 */
public class InitialIncClientWorklistData {

	/** The ID under which the rest is fetched, <code>null</code> if the worklist has been dropped. */
	public UUID incWlId;

	/** The remaining alive time in milliseconds. */
	public Long remAliveTime;

	/** Whether the worklist has been dropped: nothing more can be fetched. */
	public Boolean dropped;

	/** The ID of the worklist. */
	public UUID worklistId;

	/** The ID the client's worklist has. */
	public Long clientWorklistId;

	/** The agent of the worklist. */
	@Valid
	public QualifiedAgent agent;

	/** The revision the items are of. */
	@Valid
	public WorklistRevision revision;

	/** How the client's worklist is kept up to date. */
	@Valid
	public WorklistUpdateConfiguration wuConf;

	/** The user attributes. */
	public Map<String, String> userAttributes;

	/** The items of the page. */
	public List<@Valid ClientWorklistItem> items;
}
