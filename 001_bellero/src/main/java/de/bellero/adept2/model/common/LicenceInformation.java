package de.bellero.adept2.model.common;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An interface to query a licence with its terms.
 */
public interface LicenceInformation {

	/**
	 * @return the id of the licence
	 */
	public int getLicenceID();

	/**
	 * @return the id of the customer who is licensed
	 */
	public String getCustomerID();

	/**
	 * @return the id of the distributor of the ADEPT2 system, with which the licence has been bought
	 */
	public String getDistributorID();

	/**
	 * @return the type of the licence
	 */
	public String getLicenceType();

	/**
	 * @return the licnesee of the licence
	 */
	public String getLicensee();

	/**
	 * @return a list of mail addresses associated with the licence
	 */
	public List<String> getMailAddresses();

	/**
	 * @return the release name of the ADEPT2 system, for which the licence is intended
	 */
	public String getRelaseName();

	/**
	 * @return the ADEPT2 edition, for which the licence is intended
	 */
	public String getEdition();

	/**
	 * @return the version of the ADEPT2 edition, for which the licence is intended
	 */
	@Deprecated
	public String getVersion();

	/**
	 * @return whether the licence is intended for an evaluation or not
	 */
	@Deprecated
	public Activation getActivation();

	/**
	 * @return the maximum interval between two instantiations of ADEPT2, in order for the activation
	 *         to be still valid
	 */
	public int getActivationInterval();

	/**
	 * @return the begin of the time limit to run ADEPT2
	 */
	@Deprecated
	public Date getTimeLimitStart();

	/**
	 * @return the end of the time limit to run ADEPT2
	 */
	@Deprecated
	public Date getTimeLimitEnd();

	/** @return the date at which ADEPT2 licence terms expire. */
	public LocalDate getTimeLimit();

	/** @return the maximum number of transactions processed in one reporting interval */
	public int getTransactionLimit();

	/** @return the maximum number of known users who are allows to interact with ADEPT2 */
	public int getKnownUserLimit();

	/** @return the maximum number of users, who are interacting with ADEPT2 at the same time */
	public int getUsingUserLimit();

	/** @return the lowest index of an IP address which bytes are compared with the limiting IP */
	public int getIPAddressLimit();

	/**
	 * @return a bitmask which determines, which byte of an IP address is compared to the limiting IP
	 */
	public byte getIPAddressMask();

	/** @return the process types, in which ADEPT2 is allowed to run. */
	public String[] getProcessTypeLimit();

	/** @return whether using the web client is allowed with this licence */
	@Deprecated
	public boolean isWebClientEnabled();

	/** @return whether using escalation is allowed with this licence */
	@Deprecated
	public boolean isEscalationEnabled();

	/**
	 * @return a map with <productName, isEnabled> for each product, with which this licnece it
	 *         associated
	 */
	@Deprecated
	public Map<String, Boolean> getProducts();

	/**
	 * @return whether the process flexibility is enabled or not
	 * @deprecated use {@link #getProducts()} or {@link #getAdditionalFeatures()} instead
	 */
	@Deprecated
	public boolean isProcessFlexibilityEnabled();

	/**
	 * @return the list of process templates, for which the process flexibility is enabled
	 * @deprecated in favour of {@link #getProcessTypeLimit()}
	 */
	@Deprecated
	public String[] getProcessFlexibiltyEnabledTemplates();

	/**
	 * @return whether the runtime flexibility is enabled or not
	 * @deprecated use {@link #getProducts()} or {@link #getAdditionalFeatures()} instead
	 */
	@Deprecated
	public boolean isRuntimeFlexibilityEnabled();

	/**
	 * @return the list of process templates, for which the runtime flexibility is enabled
	 * @deprecated in favour of {@link #getProcessTypeLimit()}
	 */
	@Deprecated
	public String[] getRuntimeFlexibiltyEnabledTemplates();

	/** @return map of additions requested in this licence */
	public Map<String, String> getAdditions();

	/**
	 * @return a list of additional features encoded in the licence
	 */
	public String[] getAdditionalFeatures();

	/**
	 * An enum which states, whether the licence is an evaluation one
	 *
	 */
	@Deprecated
	public enum Activation {
		/**
		 * Each constant carries an explicit integer code, independent of its ordinal position.
		 */
		NOT_REQUIRED(0), REQUIRED(1);

		private final int code;

		Activation(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * This overloads the generated valueOf(String). It matches by code rather than by name,
		 * for example 1 gives REQUIRED.
		 */
		public static Activation valueOf(int code) {
			for (Activation a : Activation.values()) {
				if (code == a.getCode()) {
					return a;
				}
			}
			// An unknown code yields null instead of an exception, so callers must check the
			// result.
			return null;
		}
	}
}
