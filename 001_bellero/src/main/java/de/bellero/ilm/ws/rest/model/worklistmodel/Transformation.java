package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.UUID;

/**
 * Transforms the ILM objects of the worklist model to the objects of the REST interface and back.
 */
public class Transformation {

	/** Transforms the first page of a worklist as the worklist manager administers it. */
	public static InitialIncAdminWorklistData toRest(de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData data) {
		InitialIncAdminWorklistData ret = new InitialIncAdminWorklistData();
		ret.incWlId = data.incWlId;
		ret.remAliveTime = data.remAliveTime;
		ret.dropped = data.dropped;
		ret.worklistId = data.worklistId;
		ret.agent = data.agent;
		ret.revision = data.revision;
		ret.userAttributes = data.userAttributes;
		ret.items = data.items;
		return ret;
	}

	/** Transforms the first page of a client's worklist. */
	public static InitialIncClientWorklistData toRest(de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData data) {
		InitialIncClientWorklistData ret = new InitialIncClientWorklistData();
		ret.incWlId = data.incWlId;
		ret.remAliveTime = data.remAliveTime;
		ret.dropped = data.dropped;
		ret.worklistId = data.worklistId;
		ret.clientWorklistId = data.clientWorklistId;
		ret.agent = data.agent;
		ret.revision = data.revision;
		ret.wuConf = toRest(data.wuConf);
		ret.userAttributes = data.userAttributes;
		ret.items = data.items;
		return ret;
	}

	/** Transforms a worklist with its agent. */
	public static WorklistsContaining toRest(UUID worklistId, QualifiedAgent agent) {
		WorklistsContaining ret = new WorklistsContaining();
		ret.worklistId = worklistId;
		ret.agent = agent;
		return ret;
	}

	/** Transforms how a client worklist is kept up to date, <code>null</code> to <code>null</code>. */
	public static WorklistUpdateConfiguration toRest(de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration conf) {
		if (null == conf) {
			return null;
		}
		WorklistUpdateConfiguration ret = new WorklistUpdateConfiguration();
		ret.updateModeThreshold = conf.updateModeThreshold;
		ret.updateIntervals = conf.updateIntervals;
		ret.incrementalUpdateThreshold = conf.incrementalUpdateThreshold;
		ret.filter = conf.filter;
		ret.userAttributes = conf.userAttributes;
		return ret;
	}

	/** Transforms how a client worklist is kept up to date back, <code>null</code> to <code>null</code>. */
	public static de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration fromRest(WorklistUpdateConfiguration conf) {
		if (null == conf) {
			return null;
		}
		de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration ret = new de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration();
		ret.updateModeThreshold = conf.updateModeThreshold;
		ret.updateIntervals = conf.updateIntervals;
		ret.incrementalUpdateThreshold = conf.incrementalUpdateThreshold;
		ret.filter = conf.filter;
		ret.userAttributes = conf.userAttributes;
		return ret;
	}
}
