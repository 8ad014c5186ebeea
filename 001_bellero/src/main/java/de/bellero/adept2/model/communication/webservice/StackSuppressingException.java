package de.bellero.adept2.model.communication.webservice;

import java.util.UUID;

/**
 * Interface to mark exception objects as to be sent without a stack trace "over the wire".
 *
 */
public interface StackSuppressingException {

	/**
	 * @return UUID of the log entry for this exception on the BelleRo Server, to be associated with the log on the
	 *           BelleRo Client
	 */
	public UUID getServerLogId();

	/**
	 * @param uuid UUID of the log entry for this exception on the BelleRo Server, to be associated with the log on
	 *          the BelleRo Client
	 */
	public void setServerLogId(UUID uuid);

	/**
	 * @param b true if the stacktrace shall be suppressed for this exception
	 */
	public void setSuppressStack(boolean b);

}
