package de.bellero.adept2.model.orgmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The findings of parsing or resolving a staff assignment rule.
 */
public class OrgPolicyReport
implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The result types, from the best to the worst. */
	public enum ResultType {
		/** No problem. */
		OK,
		/** A problem that does not stop the rule from being used. */
		WARNING,
		/** The rule cannot be used. */
		ERROR
	}

	private final List<String> messages = new ArrayList<>();

	private ResultType overallResult = ResultType.OK;

	/**
	 * Records a finding; the overall result becomes the worst result recorded.
	 *
	 * @param result the result type
	 * @param message the message
	 */
	public void addMessage(final ResultType result, final String message) {
		this.messages.add(message);
		if (result.ordinal() > this.overallResult.ordinal()) {
			this.overallResult = result;
		}
	}

	/** @return the messages in the order recorded */
	public List<String> getMessages() {
		return new ArrayList<>(this.messages);
	}

	/** @return the messages in the order recorded */
	public String[] getEntries() {
		return this.messages.toArray(new String[this.messages.size()]);
	}

	/** @return the worst result recorded, {@link ResultType#OK} if none */
	public ResultType getOverallResult() {
		return this.overallResult;
	}
}
