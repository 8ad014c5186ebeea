package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.LicenceConstants;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.EqualityTools;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of <code>LicenceInformation</code>.
 */
public class DefaultLicenceInformation implements LicenceInformation, Serializable {

	/* ***************** Attributes ***************** */


	/** The serial version UID */
	private static final long serialVersionUID = 7721837169216173061L;

	/** Unique ID of the licence */
	private final int licenceID;

	/** Identification String of the customer who uses the licence */
	private final String customerID;

	/** Identification String of the distributor (a customer could obtain the licence from a distributor) */
	private final String distributorID;

	/** Customer description of the licence for customer side management */
	private final String licenceType;

	/** Name of the licence owner (possibly the name of the customer, i.e. same with customer ID, but could be different) */
	private final String licensee;

	/** The customers email addresses for communication */
	private final String[] mailAddresses;

	/** Name of the BelleRo® Process Management Suite component */
	protected final String releaseName;

	/** Edition of the BelleRo® Process Management Suite component */
	protected final String edition;

	/** Version of the BelleRo® Process Management Suite component */
	private final String version;

	/** Activation mode */
	private final Activation activation;

	/** Number of days between two necessary activations. 0, if there is no limit of usage without activation. */
	protected final int actInterval;

	/** Start of the validity period of the licence, may be <code>null</code> */
	private final Date timeLimitStart;

	/** End of the validity period of the licence, may be <code>null</code> */
	private final Date timeLimitEnd;

	/** The time limit for using the licenced product, may be <code>null</code> */
	protected final LocalDate timeLimit;

	/** Limit of transactions, that can be performed during one day, 0 if there is no limit */
	private final int transactionLimit;

	/** Total number of users, 0 if there is no limit */
	private final int knownUserLimit;

	/** Maximal number of users, that use the BelleRo® Process Management Suite component at the same time, 0 if there is no limit */
	private final int usingUserLimit;

	/** Fixed Internet address, which must be used to execute an BelleRo® Process Management Suite component, 0 if there is no limit */
	private final int ipAddress;

	/** Mask for {@link #ipAddress}, which stores the net part of the address, 0 if there is no limit */
	private final byte ipMask;

	/** List of process types, which can only be executed, do not have to be stored, may be <code>null</code> if there is no limit */
	private final String[] typeLimit;

	/** State, if the web client is enabled for the process engine */
	private final boolean isWebClientEnabled;

	/** State, if escalation definitions or manual escalations are enabled */
	private final boolean isEscalationEnabled;

	/** Product names and their states for this licence */
	private final HashMap<String, Boolean> products;

	/** State, if process flexibility is available */
	private final boolean isProcessFlexibilityEnabled;

	/** Templates for which process flexibility is enabled, may be <code>null</code> */
	private final String[] processFlexibilityTypes;

	/** State, if runtime flexibility is available */
	private final boolean isRuntimeFlexibilityEnabled;

	/** Templates for which runtime flexibility is enabled, may be <code>null</code> */
	private final String[] runtimeFlexibilityTypes;

	/** Extension pairs, returned by {@link #getAdditions()} */
	private final HashMap<String, String> additions;

	/** Additional licensed features, may be <code>null</code> */
	protected String[] addFeatures;


	/* ***************** Constructors ***************** */


	/**
	 * Full constructor for creating a DefaultLicenceInformation
	 * 
	 * @param licenceID
	 *            unique ID of the licence
	 * @param customerID
	 *            Identification String of the customer who uses the licence
	 * @param distributorID
	 *            the optional distributor identification (a customer could obtain the licence from a distributor)
	 * @param licenceType
	 *            the optional Customer description of the licence for customer side management
	 * @param licensee
	 *            the optional Name of the licence owner (could be name of the customer)
	 * @param mailAddress
	 *            the optional customer mail address
	 * @param version
	 *            Version of the BelleRo® Process Management Suite component
	 * @param activation
	 *            Activation mode
	 * @param timeLimitStart
	 *            the optional time period, from which on the licence is valid
	 * @param timeLimitEnd
	 *            the optional time period (inclusive), until the licence is valid
	 * @param transactionLimit
	 *            the optional limit of transactions, that can be performed during one day, 0 if there is no limit
	 * @param knownUserLimit
	 *            the optional total number of users, 0 if there is no limit
	 * @param usingUserLimit
	 *            Maximal number of users, that use the BelleRo® Process Management Suite component at the same time, 0 if there is no limit
	 * @param ipAddress
	 *            the optional Fixed Internet address, which must be used to execute an BelleRo® Process Management Suite component, 0 if there is no limit
	 * @param ipMask
	 *            Mask for ipAddress
	 * @param typeLimit
	 *            the optional list of process types, which can only be executed, do not have to be stored, null if there is no limit
	 * @param isWebClientEnabled
	 *            the optional state, if the web client is enabled for the process engine
	 * @param isEscalationEnabled
	 *            the optional state, if escalation definitions or manual escalations are enabled
	 * @param products
	 *            the optional Set of product names and states for the licence, if <code>null</code> the set is empty
	 * @param isProcessFlexibilityEnabled
	 *            State, if process flexibility is available
	 * @param processFlexibilityTypes
	 *            the optional templates for which process flexibility is enabled
	 * @param isRuntimeFlexibilityEnabled
	 *            State, if runtime flexibility is available
	 * @param runtimeFlexibilityTypes
	 *            the optional templates for which runtime flexibility is enabled
	 * @param additions
	 *            Extension pair list, maybe <code>null</code> if empty
	 */
	@Deprecated
	public DefaultLicenceInformation(int licenceID, String customerID, String distributorID, String licenceType, String licensee, String[] mailAddress, String version, Activation activation, Date timeLimitStart, Date timeLimitEnd, int transactionLimit, int knownUserLimit, int usingUserLimit, int ipAddress, byte ipMask, String[] typeLimit, boolean isWebClientEnabled, boolean isEscalationEnabled, Map<String, Boolean> products, boolean isProcessFlexibilityEnabled, String[] processFlexibilityTypes, boolean isRuntimeFlexibilityEnabled, String[] runtimeFlexibilityTypes, Map<String, String> additions) {
		this.licenceID = licenceID;
		this.customerID = customerID;
		this.distributorID = distributorID;
		this.licenceType = licenceType;
		this.licensee = licensee;
		// A null array becomes empty so that getMailAddresses, toString and hashCode never meet
		// null.
		if (mailAddress == null) {
			mailAddresses = new String[0];
		} else {
			mailAddresses = mailAddress.clone();
		}

		// fixed release name and edition
		this.releaseName = "Chronos";
		this.edition = "Professional";

		this.version = version;
		this.activation = activation;
		if (Activation.NOT_REQUIRED == activation) {
			this.actInterval = 0;
		} else {
			// A required activation without a known interval is stored as Integer.MAX_VALUE rather
			// than 0, because 0 means usage without activation is unlimited.
			this.actInterval = Integer.MAX_VALUE;
		}
		this.timeLimitStart = (timeLimitStart != null) ? (Date) timeLimitStart.clone() : null;
		this.timeLimitEnd = (timeLimitEnd != null) ? (Date) timeLimitEnd.clone() : null;
		if (null != timeLimitEnd) {
			// The day is taken in the system default zone, so the same Date can give a different
			// LocalDate on hosts with other zones.
			this.timeLimit = timeLimitEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		} else {
			this.timeLimit = null;
		}
		this.transactionLimit = transactionLimit;
		this.knownUserLimit = knownUserLimit;
		this.usingUserLimit = usingUserLimit;
		this.ipAddress = ipAddress;
		this.ipMask = ipMask;
		this.typeLimit = (typeLimit != null) ? typeLimit.clone() : null;
		this.isWebClientEnabled = isWebClientEnabled;
		this.isEscalationEnabled = isEscalationEnabled;
		if (products == null) {
			this.products = new HashMap<>();
		} else {
			// The map is copied so later changes to the caller's map do not alter this licence.
			this.products = new HashMap<>(products);
		}
		this.isProcessFlexibilityEnabled = isProcessFlexibilityEnabled;
		this.processFlexibilityTypes = (processFlexibilityTypes != null) ? processFlexibilityTypes.clone() : null;
		this.isRuntimeFlexibilityEnabled = isRuntimeFlexibilityEnabled;
		this.runtimeFlexibilityTypes = (runtimeFlexibilityTypes != null) ? runtimeFlexibilityTypes.clone() : null;
		if (additions == null) {
			this.additions = new HashMap<>();
		} else {
			this.additions = new HashMap<>(additions);
		}
		// There are no additional features here, so getAdditionalFeatures returns null and
		// toString reports none.
		this.addFeatures = null;
	}


	/**
	 * Creates an {@link DefaultLicenceInformation} from the given licence data; products, escalation and runtime flexibility are derived from the licensed features.
	 */
	public DefaultLicenceInformation(int licId, String custId, String distrId, String licType, String licensee, String[] mailAddress, String release, String edition, int actInterval, LocalDate timeLimit, Integer transactionLimit, Integer knownUserLimit, Integer usingUserLimit, Pair<Integer, Byte> ipAddressLimit, String[] procTypeLimit, String[] addFeatures, Map<String, String> additions) {
		this.licenceID = licId;
		this.customerID = ArgChecks.notBlank(custId, "custId");
		this.distributorID = distrId; // null possible
		this.licenceType = ArgChecks.notBlank(licType, "licType");
		this.licensee = ArgChecks.notBlank(licensee, "licensee");
		// At least one mail address is required. The array is cloned so later changes to the
		// caller's array do not reach this licence.
		this.mailAddresses = ArgChecks.notEmpty(mailAddress, "mailAddress").clone();
		this.releaseName = ArgChecks.notBlank(release, "release");
		this.edition = ArgChecks.notBlank(edition, "edition");
		// The version is not taken from any argument; every instance built here reports this same
		// string.
		this.version = "2.X.X-rX";
		this.actInterval = actInterval;
		// The activation mode is derived from the interval: any positive number of days requires
		// activation, while 0 or negative does not.
		if (0 < actInterval) {
			this.activation = Activation.REQUIRED;
		} else {
			this.activation = Activation.NOT_REQUIRED;
		}
		this.timeLimitStart = null;
		if (null != timeLimit) {
			// The end date is midnight at the start of the last valid day in the system default
			// zone. Line 206 maps it back to the same LocalDate only while that zone is unchanged.
			this.timeLimitEnd = new Date(timeLimit.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		} else {
			this.timeLimitEnd = null;
		}
		this.timeLimit = timeLimit;
		// A null or non-positive limit collapses to 0, meaning no limit. For example, -5 becomes 0
		// and 3 stays 3.
		this.transactionLimit = (null != transactionLimit && 0 < transactionLimit) ? transactionLimit : 0;
		this.knownUserLimit = (null != knownUserLimit && 0 < knownUserLimit) ? knownUserLimit : 0;
		this.usingUserLimit = (null != usingUserLimit && 0 < usingUserLimit) ? usingUserLimit : 0;
		// The IP limit is kept only if the pair and both its parts are non-null. Otherwise 0/0
		// marks "not bound".
		if (null != ipAddressLimit && null != ipAddressLimit.getFirst() && null != ipAddressLimit.getSecond()) {
			this.ipAddress = ipAddressLimit.getFirst();
			this.ipMask = ipAddressLimit.getSecond();
		} else {
			this.ipAddress = 0;
			this.ipMask = 0;
		}
		this.typeLimit = (null != procTypeLimit) ? procTypeLimit.clone() : null;
		this.isWebClientEnabled = true;
		this.isProcessFlexibilityEnabled = true;
		this.processFlexibilityTypes = null;
		this.runtimeFlexibilityTypes = null;
		this.additions = (null != additions) ? new HashMap<>(additions) : new HashMap<>(0);
		this.addFeatures = (null != addFeatures) ? addFeatures.clone() : null;

		// derived values:
		this.products = new HashMap<>(4);
		// LicenceConstants.isLicensed receives this partly built object. Every field above is
		// already assigned, but isEscalationEnabled and isRuntimeFlexibilityEnabled still hold
		// their default false during these calls.
		this.isEscalationEnabled = LicenceConstants.isLicensed("Escalation", this);
		this.isRuntimeFlexibilityEnabled = LicenceConstants.isLicensed("Prototyping", this);
		// Both standalone products follow runtime flexibility, so isRuntimeFlexibilityEnabled must
		// be assigned before these puts.
		this.products.put("Standalone Process Template Editor", isRuntimeFlexibilityEnabled);
		this.products.put("Standalone Test Client", isRuntimeFlexibilityEnabled);
		this.products.put("Process Template Editor", Boolean.TRUE);
		this.products.put("Failover Cluster", LicenceConstants.isLicensed("FailoverCluster", this));
	}


	/**
	 * Copy Constructor for obtaining a {@link DefaultLicenceInformation} from a {@link LicenceInformation} implementation not created by this class
	 * 
	 * @param licInf
	 *            the interface to copy data from
	 */
	public DefaultLicenceInformation(LicenceInformation licInf) {
		// The copy goes through the checking constructor, so the source needs a non-blank customer
		// ID, licence type, licensee, release and edition, plus at least one mail address.
		// Products, escalation and runtime flexibility are recomputed from the additional features
		// rather than copied. The start date and version are not taken over. A source interval of
		// Integer.MAX_VALUE is positive and so yields Activation.REQUIRED.
		this(licInf.getLicenceID(), licInf.getCustomerID(), licInf.getDistributorID(), licInf.getLicenceType(), licInf.getLicensee(), ArrayTools.toArray(licInf.getMailAddresses(), String.class), licInf.getRelaseName(), licInf.getEdition(), licInf.getActivationInterval(), licInf.getTimeLimit(), Integer.valueOf(licInf.getTransactionLimit()), Integer.valueOf(licInf.getKnownUserLimit()), Integer.valueOf(licInf.getUsingUserLimit()), createIpAddressLimit(licInf), licInf.getProcessTypeLimit(), licInf.getAdditionalFeatures(), licInf.getAdditions());
	}


	/**
	 * Creates the IP limit {@link Pair} for the constructor invocation of {@link #DefaultLicenceInformation(LicenceInformation)}. Returns null, if no limit is defined.
	 * 
	 * @param licInf
	 *            the licence information to check for an IP address limit
	 * @return the corresponding {@link Pair} if an IP limit is defined, <code>null</code> else
	 */
	private static Pair<Integer, Byte> createIpAddressLimit(LicenceInformation licInf) {
		Pair<Integer, Byte> ret = null;
		int addr = licInf.getIPAddressLimit();
		byte mask = licInf.getIPAddressMask();
		// Both address and mask must be non-zero. A source with an address but mask 0 is copied as
		// not bound to any IP address.
		if (0 != addr && 0 != mask) {
			ret = new Pair<>(addr, mask);
		}
		return ret;
	}


	/* ***************** Methods ***************** */


	@Override
	public int getLicenceID() {
		return licenceID;
	}


	@Override
	public String getCustomerID() {
		return customerID;
	}


	@Override
	public String getDistributorID() {
		return distributorID;
	}


	@Override
	public String getLicenceType() {
		return licenceType;
	}


	@Override
	public String getLicensee() {
		return licensee;
	}


	@Override
	public List<String> getMailAddresses() {
		// This is a read-only view over the internal array, so callers cannot change the stored
		// addresses.
		return Collections.unmodifiableList(Arrays.asList(mailAddresses));
	}


	@Override
	public String getRelaseName() {
		// Returns the same default as the deprecated constructor if the field is null.
		if (null == this.releaseName) {
			return "Chronos";
		}
		return releaseName;
	}


	@Override
	public String getEdition() {
		if (null == this.edition) {
			return "Professional";
		}
		return edition;
	}


	@Override
	public String getVersion() {
		return version;
	}


	@Override
	public Activation getActivation() {
		return activation;
	}


	@Override
	public int getActivationInterval() {
		// A required activation must never report 0, which would read as "no activation needed",
		// so a zero interval is reported as Integer.MAX_VALUE.
		if (0 == actInterval && Activation.REQUIRED == activation) {
			return Integer.MAX_VALUE;
		} else {
			return actInterval;
		}
	}


	@Override
	public Date getTimeLimitEnd() {
		return timeLimitEnd;
	}


	@Override
	public Date getTimeLimitStart() {
		return timeLimitStart;
	}


	@Override
	public LocalDate getTimeLimit() {
		// Falls back to deriving the day from the end date, in the system default zone, when only
		// the end date is set.
		if ((null == timeLimit) && (null != timeLimitEnd)) {
			return timeLimitEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		} else {
			return timeLimit;
		}
	}


	@Override
	public int getTransactionLimit() {
		return transactionLimit;
	}


	@Override
	public int getKnownUserLimit() {
		return knownUserLimit;
	}


	@Override
	public int getUsingUserLimit() {
		return usingUserLimit;
	}


	@Override
	public int getIPAddressLimit() {
		return ipAddress;
	}


	@Override
	public byte getIPAddressMask() {
		return ipMask;
	}


	@Override
	public String[] getProcessTypeLimit() {
		// Returns a copy so callers cannot change the stored limit. null stays null and means any
		// process type may run.
		String[] res = null;
		if (typeLimit != null) {
			res = new String[typeLimit.length];
			System.arraycopy(typeLimit, 0, res, 0, typeLimit.length);
		}
		return res;
	}


	@Override
	public boolean isWebClientEnabled() {
		return isWebClientEnabled;
	}


	@Override
	public boolean isEscalationEnabled() {
		return isEscalationEnabled;
	}


	@Override
	public Map<String, Boolean> getProducts() {
		return Collections.unmodifiableMap(products);
	}


	@Override
	public boolean isProcessFlexibilityEnabled() {
		return isProcessFlexibilityEnabled;
	}


	@Override
	public String[] getProcessFlexibiltyEnabledTemplates() {
		String[] res = null;
		if (processFlexibilityTypes != null) {
			res = new String[processFlexibilityTypes.length];
			System.arraycopy(processFlexibilityTypes, 0, res, 0, processFlexibilityTypes.length);
		}
		return res;
	}


	@Override
	public boolean isRuntimeFlexibilityEnabled() {
		return isRuntimeFlexibilityEnabled;
	}


	@Override
	public String[] getRuntimeFlexibiltyEnabledTemplates() {
		String[] res = null;
		if (runtimeFlexibilityTypes != null) {
			res = new String[runtimeFlexibilityTypes.length];
			System.arraycopy(runtimeFlexibilityTypes, 0, res, 0, runtimeFlexibilityTypes.length);
		}
		return res;
	}


	@Override
	public Map<String, String> getAdditions() {
		return Collections.unmodifiableMap(additions);
	}


	@Override
	public String[] getAdditionalFeatures() {
		// The copy keeps the stored features unchanged; null means no additional features.
		return (null != addFeatures) ? addFeatures.clone() : null;
	}


	@Override
	public String toString() {
		String dist = "";

		if (getDistributorID() != null) {
			dist = " for " + getDistributorID();
		}

		StringBuilder mails = new StringBuilder("");
		for (String address : getMailAddresses()) {
			// Each address is prefixed with ';' and the first one is dropped afterwards. For
			// example, [a, b] gives "a;b", and no addresses gives " ()".
			mails.append(";");
			mails.append(address);
		}
		if (mails.length() > 0) {
			mails.deleteCharAt(0);
		}
		String mailAddrs = String.format(" (%s)", mails.toString());

		String vers = "\n  The licence is valid for %s (%s).";
		vers = String.format(vers, getRelaseName(), getEdition());

		String time;
		if (null != getTimeLimit()) {
			time = String.format("\n  The licence is valid until %s.", DateTimeFormatter.ISO_LOCAL_DATE.format(getTimeLimit()));
		} else {
			time = "\n  The licence does not expire.";
		}

		String knownUsers = "\n  The licence has no known user limit.";
		if (getKnownUserLimit() != 0) {
			knownUsers = String.format("\n  The licence is provided for a maximum of %d known users.", getKnownUserLimit());
		}

		String usingUsers = "\n  The licence has no concurrently using user limit.";
		if (getUsingUserLimit() != 0) {
			usingUsers = String.format("\n  The licence is provided for a maximum of %d concurrently using users.", getUsingUserLimit());
		}

		String transactions = "\n  There is no transaction limit.";
		if (getTransactionLimit() != 0) {
			transactions = String.format("\n  The licence is provided for a maximum of %d transactions per day.", getTransactionLimit());
		}

		String types = "\n  Any process type may be executed.";
		if (getProcessTypeLimit() != null) {
			types = String.format("\n  The following process types may be executed: %s.", Arrays.toString(getProcessTypeLimit()));
		}

		String addressString = "\n  The licence is not bound to an IP address.";
		if (0 != getIPAddressLimit()) {
			// The address int holds the highest byte first. For example, 0x0A000001 becomes the
			// bytes 10, 0, 0, 1, that is 10.0.0.1.
			byte[] addr = new byte[4];
			addr[3] = Integer.valueOf(getIPAddressLimit()).byteValue();
			addr[2] = Integer.valueOf(getIPAddressLimit() >>> 8).byteValue();
			addr[1] = Integer.valueOf(getIPAddressLimit() >>> 16).byteValue();
			addr[0] = Integer.valueOf(getIPAddressLimit() >>> 24).byteValue();
			try {
				InetAddress address = InetAddress.getByAddress(addr);
				addressString = String.format("\n  The licence is bound to IP address %s/%s.", address.toString().substring(1), getIPAddressMask());
			} catch (UnknownHostException e) {
				addressString = "\n  The licence is bound to an IP address.";
			}
		}

		String addFeats = "\n  No additional features are licensed.";
		if (null != getAdditionalFeatures()) {
			addFeats = String.format("\n  The following additional features are licensed: %s.", Arrays.toString(getAdditionalFeatures()));
		}

		return String.format("BelleRo licence #%d issued to %s%s%s.%s%s%s%s%s%s%s%s", getLicenceID(), getLicensee(), mailAddrs, dist, vers, time, knownUsers, usingUsers, transactions, addressString, types, addFeats);
	}


	@Override
	public int hashCode() {
		// The version, start and end dates, products, and the web client, escalation and
		// flexibility flags take part in neither hashCode nor equals.
		HashCalc hash = new HashCalc(LicenceInformation.class);
		hash.feed(licenceID);
		hash.feed(customerID);
		hash.feed(distributorID);
		hash.feed(licenceType);
		hash.feed(licensee);
		// Addresses are fed in order, so the same addresses in another order give another hash,
		// just as list equality treats them as different.
		for (String mailAddress : mailAddresses) {
			hash.feed(mailAddress);
		}
		hash.feed(releaseName);
		hash.feed(edition);
		hash.feed(activation);
		hash.feed(timeLimit);
		hash.feed(transactionLimit);
		hash.feed(knownUserLimit);
		hash.feed(usingUserLimit);
		hash.feed(ipAddress);
		hash.feed(ipMask);
		hash.feed(typeLimit);
		hash.feed(additions);
		hash.feed(addFeatures);
		return hash.hashCode();
	}


	@Override
	public boolean equals(Object other) {
		// Any LicenceInformation implementation can be equal, because values are compared through
		// the interface getters. null and other types give false.
		boolean ret = other instanceof LicenceInformation;
		if (ret) {
			LicenceInformation licence = (LicenceInformation) other;
			ret &= getLicenceID() == licence.getLicenceID();
			ret &= EqualityTools.equalsWithNull(this::getCustomerID, licence::getCustomerID);
			ret &= EqualityTools.equalsWithNull(this::getDistributorID, licence::getDistributorID);
			ret &= EqualityTools.equalsWithNull(this::getLicenceType, licence::getLicenceType);
			ret &= EqualityTools.equalsWithNull(this::getLicensee, licence::getLicensee);
			ret &= getMailAddresses().equals(licence.getMailAddresses());
			// The release name and edition are compared with equals, so this relies on both sides
			// returning non-null values.
			ret &= getRelaseName().equals(licence.getRelaseName());
			ret &= getEdition().equals(licence.getEdition());
			ret &= getActivationInterval() == licence.getActivationInterval();
			ret &= EqualityTools.equalsWithNull(this::getTimeLimit, licence::getTimeLimit);
			ret &= getTransactionLimit() == licence.getTransactionLimit();
			ret &= getKnownUserLimit() == licence.getKnownUserLimit();
			ret &= getUsingUserLimit() == licence.getUsingUserLimit();
			ret &= getIPAddressLimit() == licence.getIPAddressLimit();
			ret &= getIPAddressMask() == licence.getIPAddressMask();
			ret &= EqualityTools.equalsWithNull(this::getProcessTypeLimit, licence::getProcessTypeLimit);
			ret &= EqualityTools.equalsWithNull(this::getAdditions, licence::getAdditions);
			ret &= EqualityTools.equalsWithNull(this::getAdditionalFeatures, licence::getAdditionalFeatures);
		}
		return ret;
	}

}
