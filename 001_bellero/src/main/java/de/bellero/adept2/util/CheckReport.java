package de.bellero.adept2.util;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A report of checks: numbered entries, each with the ID of the check that made it, a result type,
 * a message and the URIs of the affected process elements.
 */
public class CheckReport
implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The result types of report entries, from the best to the worst; callers compare positions. */
	public enum ResultType {
		/** The check passed. */
		OK,
		/** Information only. */
		INFO,
		/** A problem that does not stop the process. */
		WARNING,
		/** A failed check. */
		FAILURE
	}

	/** One entry of a {@link CheckReport}. */
	public static class ReportEntry
	implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int entryNumber;

		private final String checkID;

		private final ResultType reportEntryType;

		private final String message;

		private final URI[] affectedElements;

		/**
		 * @param entryNumber the number of the entry in its report
		 * @param checkID the ID of the check that made the entry
		 * @param reportEntryType the result type
		 * @param defaultMessage the message
		 * @param affectedElements the URIs of the affected process elements
		 */
		public ReportEntry(final int entryNumber, final String checkID, final ResultType reportEntryType,
			final String defaultMessage, final URI... affectedElements) {
			this.entryNumber = entryNumber;
			this.checkID = checkID;
			this.reportEntryType = reportEntryType;
			this.message = defaultMessage;
			this.affectedElements = affectedElements == null ? new URI[0] : affectedElements.clone();
		}

		/** @return the number of the entry in its report */
		public int getEntryNumber() {
			return this.entryNumber;
		}

		/** @return the ID of the check that made the entry */
		public String getCheckID() {
			return this.checkID;
		}

		/** @return the result type */
		public ResultType getReportEntryType() {
			return this.reportEntryType;
		}

		/** @return the message */
		public String getMessage() {
			return this.message;
		}

		/** @return the URIs of the affected process elements */
		public URI[] getAffectedADEPT2ProcessElements() {
			return this.affectedElements.clone();
		}
	}

	/** The number the next entry gets. */
	protected int nextEntryNumber;

	/** The entries in the order they were added. */
	protected final List<ReportEntry> reportEntries = new ArrayList<>();

	private final URI base;

	private final Locale preferredLocale;

	/**
	 * Creates a report whose messages are in the root locale.
	 *
	 * @param base the URI that identifies the checked element; element URIs are built on it
	 */
	public CheckReport(final URI base) {
		this(base, Locale.ROOT);
	}

	/**
	 * @param base the URI that identifies the checked element; element URIs are built on it
	 * @param preferredLocale the locale of the messages
	 */
	public CheckReport(final URI base, final Locale preferredLocale) {
		this.base = base;
		this.preferredLocale = preferredLocale;
	}

	/** @return the URI that identifies the checked element */
	public URI getBase() {
		return this.base;
	}

	/** @return the locale of the messages */
	public Locale getPreferredLocale() {
		return this.preferredLocale;
	}

	/**
	 * Adds an entry with the next entry number.
	 *
	 * @param checkID the ID of the check
	 * @param reportEntryType the result type
	 * @param defaultMessage the message
	 * @param affectedElements the URIs of the affected process elements
	 */
	public synchronized void addReportEntry(final String checkID, final ResultType reportEntryType,
		final String defaultMessage, final URI... affectedElements) {
		addReportEntry(new ReportEntry(this.nextEntryNumber, checkID, reportEntryType, defaultMessage, affectedElements));
	}

	/**
	 * Adds an entry and advances the entry number.
	 *
	 * @param entry the entry
	 */
	public synchronized void addReportEntry(final ReportEntry entry) {
		this.reportEntries.add(entry);
		this.nextEntryNumber++;
	}

	/** @return a copy of the list of entries */
	public synchronized List<? extends ReportEntry> getReportEntries() {
		return new ArrayList<>(this.reportEntries);
	}

	/**
	 * @param checkID the ID of a check
	 * @return the entries made by that check
	 */
	public synchronized List<? extends ReportEntry> getEntriesForCheckID(final String checkID) {
		final List<ReportEntry> ret = new ArrayList<>();
		for (final ReportEntry entry : this.reportEntries) {
			if (entry.getCheckID().equals(checkID)) {
				ret.add(entry);
			}
		}
		return ret;
	}

	/** @return the entry added last, or {@code null} for an empty report */
	public synchronized ReportEntry getLastAddedReportEntry() {
		return this.reportEntries.isEmpty() ? null : this.reportEntries.get(this.reportEntries.size() - 1);
	}
}
