package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;

/**
 * The first page of a worklist as the worklist manager administers it. While it is not dropped, the rest is fetched
 * under <code>incWlId</code> for <code>remAliveTime</code> milliseconds.
 */
public class InitialIncAdminWorklistData {

	/** The ID under which the rest is fetched, <code>null</code> if the worklist has been dropped. */
	public UUID incWlId;

	/** The remaining alive time in milliseconds. */
	public Long remAliveTime;

	/** Whether the worklist has been dropped: nothing more can be fetched. */
	public Boolean dropped;

	/** The ID of the worklist. */
	public UUID worklistId;

	/** The agent of the worklist. */
	@Valid
	public QualifiedAgent agent;

	/** The revision the items are of. */
	@Valid
	public WorklistRevision revision;

	/** The user attributes. */
	public Map<String, String> userAttributes;

	/** The items of the page. */
	public List<@Valid AdministrativeWorklistItem> items;
}
