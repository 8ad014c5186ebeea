package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A worklist of the in-memory worklist model.
 *
 * @param <I> the kind of items
 * @param worklistID the worklist ID
 * @param agent the agent
 * @param items the items
 * @param revision the revision
 * @param userAttributes the user attributes
 */
public record DefaultWorklist<I extends WorklistItem>(UUID worklistID, QualifiedAgent agent, List<I> items,
	WorklistRevision revision, Map<String, String> userAttributes)
implements Worklist<I>, Serializable {
}
