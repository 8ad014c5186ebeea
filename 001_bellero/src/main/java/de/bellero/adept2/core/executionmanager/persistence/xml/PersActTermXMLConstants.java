package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * The persisted record of a terminated activity, as {@link PersActTermXMLImport} reads it back.
 */
public final class PersActTermXMLConstants {

	private PersActTermXMLConstants() {
	}

	/**
	 * How an activity terminated.
	 *
	 * @param endState the state the activity ended in
	 * @param securityToken the security token of the session that terminated it
	 * @param ebpInstanceReference the activity
	 * @param clusterName the cluster it was executed in, or {@code null}
	 * @param dataContainer its data, or {@code null}
	 * @param errorMessage the message of a failure, or {@code null}
	 * @param errorCode the state of a failure (element {@code state}), or {@code null}
	 * @param errorId the code of a failure (element {@code errorCode}), {@link Long#MIN_VALUE} if there is none
	 * @param terminationTime when it terminated, in milliseconds since 1970
	 */
	public record ActTerminationPersistence(byte endState, SignedSecurityToken securityToken,
		EBPInstanceReference ebpInstanceReference, String clusterName, DataContainer dataContainer, String errorMessage,
		String errorCode, long errorId, long terminationTime) {
	}
}
