package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The worklist of an agent as a client of the in-memory worklist model keeps it.
 */
public class DefaultClientWorklist
implements ClientWorklist, Serializable {

	private static final long serialVersionUID = 1L;

	private final UUID worklistID;

	private final long clientWorklistID;

	private final QualifiedAgent agent;

	private final long initialisationDate;

	private final long updateCount;

	private final WorklistUpdateConfiguration configuration;

	private final Map<String, String> userAttributes = new HashMap<>();

	private boolean aggregateGroups;

	/**
	 * @param worklistID the worklist ID
	 * @param clientWorklistID the ID the client gave the worklist
	 * @param agent the agent
	 * @param initialisationDate when the worklist was initialised, in milliseconds
	 * @param updateCount the number of updates since
	 * @param configuration how the worklist is kept up to date, or {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultClientWorklist(final UUID worklistID, final long clientWorklistID, final QualifiedAgent agent,
		final long initialisationDate, final long updateCount, final WorklistUpdateConfiguration configuration,
		final Map<String, String> userAttributes) {
		this.worklistID = worklistID;
		this.clientWorklistID = clientWorklistID;
		this.agent = agent;
		this.initialisationDate = initialisationDate;
		this.updateCount = updateCount;
		this.configuration = configuration;
		if (userAttributes != null) {
			this.userAttributes.putAll(userAttributes);
		}
	}

	/** @return the worklist ID */
	public UUID getWorklistID() {
		return this.worklistID;
	}

	@Override
	public long getClientWorklistId() {
		return this.clientWorklistID;
	}

	/** @return the agent */
	public QualifiedAgent getAgent() {
		return this.agent;
	}

	/** @return when the worklist was initialised, in milliseconds */
	public long getInitialisationDate() {
		return this.initialisationDate;
	}

	/** @return the number of updates since the initialisation */
	public long getUpdateCount() {
		return this.updateCount;
	}

	@Override
	public WorklistUpdateConfiguration getWorklistUpdateConfiguration() {
		return this.configuration;
	}

	/** @return the user attributes */
	public Map<String, String> getUserAttributes() {
		return this.userAttributes;
	}

	/** @return whether the items of an activity group are shown as one */
	public boolean isAggregateGroups() {
		return this.aggregateGroups;
	}

	@Override
	public void setAggregateGroups(final boolean aggregateGroups) {
		this.aggregateGroups = aggregateGroups;
	}
}
