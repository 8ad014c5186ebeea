package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A decision activity of the in-memory process model: an activity with the output parameter that
 * holds its decision and the statements per edge code.
 */
public class DefaultDecisionActivity
extends DefaultActivity
implements DecisionActivity {

	private static final long serialVersionUID = 1L;

	private final ProcessModelParameter decisionParameter;

	private final Map<Long, Collection<DecisionStatement>> decisionStatements = new HashMap<>();

	/**
	 * @param activity the activity that decides, copied
	 * @param decisionParameter the output parameter holding the decision, may be {@code null}
	 * @param decisionStatements the statements by the edge code they choose, may be {@code null}
	 */
	DefaultDecisionActivity(final DefaultActivity activity, final ProcessModelParameter decisionParameter,
		final Map<Long, Collection<DecisionStatement>> decisionStatements) {
		super(activity);
		this.decisionParameter = decisionParameter;
		if (decisionStatements != null) {
			for (final Map.Entry<Long, Collection<DecisionStatement>> entry : decisionStatements.entrySet()) {
				this.decisionStatements.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
		}
	}

	@Override
	public EBPType getType() {
		return EBPType.DECISION_ACTIVITY;
	}

	@Override
	public long[] getDecisionIDs() {
		return this.decisionStatements.values().stream().flatMap(Collection::stream).mapToLong(DecisionStatement::getDecisionID)
			.toArray();
	}

	@Override
	public long[] getDecisionID(final long edgeCode) {
		final Collection<DecisionStatement> statements = this.decisionStatements.get(edgeCode);
		return statements == null || statements.isEmpty() ? null
			: statements.stream().mapToLong(DecisionStatement::getDecisionID).toArray();
	}

	@Override
	public ProcessModelParameter getDecisionParameter() {
		return this.decisionParameter;
	}

	/** @return the statements by the edge code they choose */
	public Map<Long, Collection<DecisionStatement>> getDecisionStatements() {
		return this.decisionStatements;
	}
}
