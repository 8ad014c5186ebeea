package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Transforms the objects of the worklist model to ILM objects for the web services and back.
 */
public class Transformation {

	/** Transforms the revision of a worklist, <code>null</code> to <code>null</code>. */
	public static WorklistRevision toIlm(de.bellero.adept2.model.worklistmodel.WorklistRevision revision) {
		if (null == revision) {
			return null;
		}
		WorklistRevision ret = new WorklistRevision();
		ret.initialisationDate = revision.getInitialisationDate();
		ret.updateCount = revision.getUpdateCount();
		return ret;
	}

	/** Transforms the revision of a worklist back, <code>null</code> to <code>null</code>. */
	public static de.bellero.adept2.model.worklistmodel.WorklistRevision fromIlm(WorklistModelFactory wmf, WorklistRevision revision) {
		return null == revision ? null : wmf.createWorklistRevision(revision.initialisationDate, revision.updateCount);
	}

	/** Transforms the reference of a worklist item to the activity it refers to, <code>null</code> for other references. */
	public static EbpInstanceReference toIlm(ActivityReference reference) {
		EbpInstanceReference ret = null;
		if (reference instanceof ADEPT2ActivityReference a) {
			ret = new EbpInstanceReference();
			ret.instanceId = a.instanceID();
			ret.nodeId = a.nodeID();
			ret.nodeIteration = a.iteration();
		} else if (reference instanceof LWPActivityReference l) {
			ret = new EbpInstanceReference();
			ret.instanceId = l.instanceID();
			ret.nodeId = l.nodeID();
			ret.nodeIteration = l.iteration();
		}
		return ret;
	}

	// the fields all kinds of items have
	private static <T extends WorklistItem> T fill(T ret, de.bellero.adept2.model.worklistmodel.WorklistItem item) {
		ret.id = item.id();
		ret.title = item.title();
		ret.description = item.description();
		ret.activity = toIlm(item.activityReference());
		ret.state = item.state();
		ret.priority = item.priority();
		ret.assignedAgent = null == item.assignedAgent() ? null
				: de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(item.assignedAgent());
		ret.dueDate = 0 == item.dueDate() ? null : new Date(item.dueDate());
		ret.processTemplateName = item.processTemplateName();
		ret.processInstanceName = item.processInstanceName();
		de.bellero.ilm.util.Transformation.toIlm(item.userAttributes(), a -> ret.userAttributes = a);
		return ret;
	}

	/** Transforms a worklist item as the worklist manager administers it. */
	public static AdministrativeWorklistItem toIlm(de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem item) {
		AdministrativeWorklistItem ret = fill(new AdministrativeWorklistItem(), item);
		ret.worklistIds = null == item.worklistIDs() ? null : new ArrayList<>(Arrays.asList(item.worklistIDs()));
		ret.staffAssignmentRule = item.staffAssignmentRule();
		return ret;
	}

	/** Transforms a worklist item as a client shows it. */
	public static ClientWorklistItem toIlm(de.bellero.adept2.model.worklistmodel.ClientWorklistItem item) {
		ClientWorklistItem ret = fill(new ClientWorklistItem(), item);
		ret.worklistId = item.worklistID();
		ret.individualTitle = item.individualTitle();
		ret.individualDescription = item.individualDescription();
		ret.individualPriority = item.individualPriority();
		de.bellero.ilm.util.Transformation.toIlm(item.individualUserAttributes(), a -> ret.individualUserAttributes = a);
		return ret;
	}

	/**
	 * Transforms a worklist item as a client shows it back: its values, among them those the agent set. What the
	 * transfer object does not carry is left empty.
	 */
	public static de.bellero.adept2.model.worklistmodel.ClientWorklistItem fromIlm(WorklistModelFactory wmf, ClientWorklistItem item) {
		return wmf.createClientWorklistItem(item.id, item.worklistId, item.title, item.description, null, null, null, item.state,
				null == item.priority ? 0 : item.priority, 0, 0, 0,
				null == item.assignedAgent ? null : de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(item.assignedAgent), 0,
				null == item.dueDate ? 0 : item.dueDate.getTime(), 0, 0, null, null, null, null, null, item.processTemplateName,
				item.processInstanceName, item.individualTitle, item.individualDescription,
				null == item.individualPriority ? 0 : item.individualPriority, 0, 0, null, 0, null, null, null, null, item.userAttributes,
				item.individualUserAttributes, null);
	}

	/** Transforms the change of an item of a client's worklist. */
	public static WorklistItemUpdate toIlm(
			de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem> update) {
		WorklistItemUpdate ret = new WorklistItemUpdate();
		ret.item = toIlm(update.item());
		ret.updateType = update.updateType();
		return ret;
	}

	/** Transforms the changes of a worklist for the client's worklist with the given ID. */
	public static WorklistUpdate toIlm(de.bellero.adept2.model.worklistmodel.WorklistUpdate update, long clientWorklistId) {
		WorklistUpdate ret = new WorklistUpdate();
		ret.worklistId = update.worklistID();
		ret.clientWorklistId = clientWorklistId;
		ret.sourceRevision = toIlm(update.sourceRevision());
		ret.targetRevision = update.targetRevision();
		ret.maxPriority = update.maxPriority();
		ret.itemUpdates = new ArrayList<>(update.itemUpdates().size());
		for (Map.Entry<de.bellero.adept2.model.worklistmodel.ClientWorklistItem, WorklistItemUpdateType> e : update.itemUpdates().entrySet()) {
			ret.itemUpdates.add(toIlm(new de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<>(e.getKey(), e.getValue())));
		}
		de.bellero.ilm.util.Transformation.toIlm(update.userAttributes(), a -> ret.userAttributes = a);
		return ret;
	}

	/** Transforms the changes of a worklist to the notification of the client's worklist with the given ID. */
	public static WorklistUpdateNotification toIlmNotification(de.bellero.adept2.model.worklistmodel.WorklistUpdate update,
			long clientWorklistId) {
		WorklistUpdateNotification ret = new WorklistUpdateNotification();
		ret.worklistId = update.worklistID();
		ret.clientWorklistId = clientWorklistId;
		ret.sourceRevision = toIlm(update.sourceRevision());
		ret.targetRevision = update.targetRevision();
		ret.maxPriority = update.maxPriority();
		return ret;
	}

	/** @return the filter of the items in the state the predefined filter names, <code>null</code> for none */
	public static Filter fromIlm(FilterFactory ff, PredefinedFilter filter) {
		if (null == filter) {
			return null;
		}
		return ff.createComparisonFilter(
				ff.createAttributeFactory(de.bellero.adept2.model.worklistmodel.WorklistItem.class).selectAttribute("state"),
				ComparisonOperator.EQUALS, WorklistItemState.valueOf(filter.name()));
	}

	/**
	 * Transforms the configuration of the updates of a client's worklist, <code>null</code> to <code>null</code>. A
	 * filter that is none of the predefined filters is left out.
	 */
	public static WorklistUpdateConfiguration toIlm(FilterFactory ff, de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration conf) {
		if (null == conf) {
			return null;
		}
		WorklistUpdateConfiguration ret = new WorklistUpdateConfiguration();
		ret.updateModeThreshold = conf.updateModeThreshold();
		ret.updateIntervals = conf.updateIntervals();
		ret.incrementalUpdateThreshold = conf.incrementalUpdateThreshold();
		if (null != conf.filter()) {
			for (PredefinedFilter pf : PredefinedFilter.values()) {
				if (conf.filter().equals(fromIlm(ff, pf))) {
					ret.filter = pf;
				}
			}
		}
		de.bellero.ilm.util.Transformation.toIlm(conf.userAttributes(), a -> ret.userAttributes = a);
		return ret;
	}

	/**
	 * Transforms the configuration of the updates of a client's worklist back, <code>null</code> to <code>null</code>;
	 * without incremental update threshold, updates are always sent with their items.
	 */
	public static de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration fromIlm(WorklistModelFactory wmf, FilterFactory ff,
			WorklistUpdateConfiguration conf) {
		if (null == conf) {
			return null;
		}
		return wmf.createWorklistConfiguration(null == conf.updateModeThreshold ? 0 : conf.updateModeThreshold, conf.updateIntervals,
				null == conf.incrementalUpdateThreshold ? -1 : conf.incrementalUpdateThreshold, fromIlm(ff, conf.filter), conf.userAttributes);
	}

	/** Transforms the absence recorded for an agent. */
	public static AbsenceInformation toIlm(de.bellero.adept2.core.worklistmanager.AbsenceInformation info) {
		AbsenceInformation ret = new AbsenceInformation();
		ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(info.agent());
		ret.absent = info.absent();
		ret.from = 0 == info.from() ? null : new Date(info.from());
		ret.to = 0 == info.to() ? null : new Date(info.to());
		ret.substitutionRule = info.substitutionRule();
		return ret;
	}
}
