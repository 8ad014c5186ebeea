/*
 * A CheckReport whose entries can carry one message per locale besides the default message, and
 * whose summaries are written in a locale chosen by the caller. Every entry added through this
 * class is a LocalisedReportEntry, which lets the getters cast the superclass's entries back to
 * that type. The static helpers choose a plain or localised report from the given locales, then
 * add each entry in the way that report type supports. Entry numbers come from the superclass's
 * nextEntryNumber.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisationTools;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LocaleTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link de.bellero.adept2.util.CheckReport CheckReport} which keeps track of
 * all languages, in which a check report entry has been requested.
 * <p>
 * This allows localising check report entries if necessary.
 *
 *
 */
public class LocalisedCheckReport
extends CheckReport {

	private static final long serialVersionUID = 1L;

	/**
	 * Unmodifiable and never empty; it keeps the caller's order and gives the locales for which
	 * addLocalisedReportEntry produces messages.
	 */
	protected final List<Locale> locales;

	/**
	 * Transient, so it is null after deserialisation; setLocalisationFactory can then supply one.
	 */
	protected transient LocalisationFactory locFac;

	public static class LocalisedReportEntry
	extends CheckReport.ReportEntry {

		private static final long serialVersionUID = 1L;

		protected final Map<Locale, String> localisedMessage;

		protected LocalisedReportEntry(final int entryNumber,
			final String checkID, final ResultType reportEntryType, final String defaultMessage,
			final Map<Locale, String> localisedMessage, final URI... affectedElements) {

			super(entryNumber, checkID, reportEntryType, defaultMessage, affectedElements);

			// Copies the map so that later changes by the caller cannot reach the entry; a null or
			// empty map becomes an empty map, so lookups always fall back to the default message.
			if (null != localisedMessage && !localisedMessage.isEmpty()) {
				this.localisedMessage = Collections.unmodifiableMap(new HashMap<>(localisedMessage));
			} else {
				this.localisedMessage = Collections.emptyMap();
			}
		}

		public Map<Locale, String> getAllMessages() {
			return this.localisedMessage;
		}

		public String getMessage(final Locale locale) {
			// Turns the single locale into its fallback sequence, so that a more general locale's
			// message can serve a more specific request.
			return getMessage(LocaleTools.getFallbackSequence(locale));
		}

		public String getMessage(final Collection<Locale> locales) {
			// Searches the localised messages in the order of the given locales and offers the
			// superclass's default message as the alternative.
			return LocaleTools.getLocalisedString(locales, this.localisedMessage,
				getMessage());
		}
	}


	public LocalisedCheckReport(final URI base, final LocalisationFactory locFac, final Locale... locales) {

		super(base);

		// A call with no locales fails here; createLocalisedCheckReport never builds this class in
		// that case.
		ArgChecks.notEmpty(locales, "locale");
		final List<Locale> list = new ArrayList<Locale>(locales.length);
		for (int i = 0; locales.length > i; i++) {
			list.add(locales[i]);
		}
		this.locales = Collections.unmodifiableList(list);
		this.locFac = locFac;
	}

	public List<Locale> getPreferredLocales() {
		return this.locales;
	}

	public LocalisationFactory getLocalisationFactory() {
		return this.locFac;
	}

	@Override
	public synchronized void addReportEntry(final String checkID,	final ResultType reportEntryType, final String defaultMessage,
		final URI... affElems) {
		// Overridden so that plain entries are also stored as LocalisedReportEntry, which keeps
		// the downcasts in the getters valid; synchronized so the entry number read and the
		// insertion happen as one step.
		final LocalisedReportEntry entry = new LocalisedReportEntry(this.nextEntryNumber, checkID, reportEntryType,
			defaultMessage, null, affElems);
		super.addReportEntry(entry);
	}

	public synchronized void addReportEntry(final String checkID,	final ResultType reportEntryType, final String defaultMessage,
		final Map<Locale, String> localisedMessage, final URI... affElems) {
		final LocalisedReportEntry entry = new LocalisedReportEntry(this.nextEntryNumber, checkID, reportEntryType,
			defaultMessage, localisedMessage, affElems);
		super.addReportEntry(entry);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<? extends LocalisedReportEntry> getReportEntries() {
		final List<? extends ReportEntry> entries = super.getReportEntries();
		// Returns a fresh list of cast entries, so changes to it do not reach the report.
		final List<LocalisedReportEntry> ret = new ArrayList<>(entries.size());
		for (final ReportEntry entry : entries) {
			ret.add((LocalisedReportEntry) entry);
		}
		return ret;
	}

	/**
	 * Each entry gives "number: checkID", "type: message" and, if it has affected elements, a
	 * heading followed by one indented URI per line. For example, entry 1 of check C with FAILURE
	 * "m" and one URI u gives "1: C\nFAILURE: m\n<heading>\n    u\n". Every entry ends in '\n' and
	 * the next is preceded by another, so entries are separated by a blank line.
	 */
	public String getReportSummary(final Locale loc) {
		final StringBuilder sum = new StringBuilder();

		boolean first = true;

		final Collection<Locale> locs = LocaleTools.getFallbackSequence(loc);

		// The heading is looked up once in the fallback sequence and reused for every entry.
		final String affElemsLoc = ModelLocalisation.get(locs, 2);

		for (final LocalisedReportEntry entry : getReportEntries()) {
			if (first) {
				first = false;
			} else {
				sum.append('\n');
			}

			sum.append(entry.getEntryNumber()).append(": ").append(entry.getCheckID()).append('\n');
			sum.append(entry.getReportEntryType()).append(": ");
			sum.append(entry.getMessage(locs)).append('\n');

			final URI[] affElems = entry.getAffectedADEPT2ProcessElements();
			if (affElems.length > 0) {
				sum.append(affElemsLoc).append('\n');
				for (final URI affectedADEPT2ProcessElements : affElems) {
					sum.append("    ").append(affectedADEPT2ProcessElements).append('\n');
				}
			}
		}
		sum.append('\n');
		return sum.toString();
	}

	/**
	 * Unlike getReportSummary, this lists only WARNING and FAILURE entries, and it adds the
	 * heading and a space even when an entry has no affected elements.
	 */
	public String getSimpleReportSummary(final Locale loc) {
		final StringBuilder sum = new StringBuilder();

		sum.append('\n');

		final Collection<Locale> locs = LocaleTools.getFallbackSequence(loc);

		final String affElemsLoc = ModelLocalisation.get(locs, 2);

		for (final LocalisedReportEntry entry : getReportEntries()) {
			if (!ResultType.WARNING.equals(entry.getReportEntryType())
				&& !ResultType.FAILURE.equals(entry.getReportEntryType())) {
				continue;
			}

			sum.append('\n').append(entry.getEntryNumber()).append(": ");
			sum.append(entry.getCheckID()).append('\n');
			sum.append(entry.getReportEntryType()).append(": ");
			sum.append(entry.getMessage(locs)).append('\n').append(affElemsLoc).append(' ');
			for (final URI affElems : entry.getAffectedADEPT2ProcessElements()) {
				sum.append("    ").append(affElems).append('\n');
			}
		}
		sum.append('\n');
		return sum.toString();
	}

	public void printReportSummary(final Locale loc) {
		// An empty report prints a single localised text in place of a summary.
		if (this.reportEntries.size() > 0) {
			System.out.println(getReportSummary(loc));
		} else
		{
			System.out.println(ModelLocalisation.get(loc, 3));
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<? extends LocalisedReportEntry> getEntriesForCheckID(
		final String checkID) {
		final List<LocalisedReportEntry> entries = new ArrayList<>();
		for (final ReportEntry entry : this.reportEntries) {
			if (entry.getCheckID().equals(checkID)) {
				entries.add((LocalisedReportEntry) entry);
			}
		}
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized LocalisedReportEntry getLastAddedReportEntry() {
		return (LocalisedReportEntry) super.getLastAddedReportEntry();
	}

	/** Sets the localisation factory if none has been set yet. */
	public void setLocalisationFactory(final LocalisationFactory locFac) {

		// Only the first non-null factory is kept; later calls and null arguments change nothing.
		if (null == this.locFac && null != locFac) {
			this.locFac = locFac;
		}
	}


	/**
	 * With no locales this returns a plain CheckReport. With one locale and either no factory or
	 * Locale.ROOT, it returns a plain report in that locale; for example, GERMAN with a null
	 * factory gives CheckReport(base, GERMAN). Otherwise it returns a localised report.
	 */
	public static CheckReport createLocalisedCheckReport(final URI base,
		final LocalisationFactory locFac, final Locale... locales) {

		CheckReport ret;
		if (null == locales || 0 >= locales.length) {
			ret = new CheckReport(base);
		} else if (1 == locales.length && (null == locFac || Locale.ROOT.equals(locales[0]))) {
			ret = new CheckReport(base, locales[0]);
		} else {
			ret = new LocalisedCheckReport(base, locFac, locales);
		}
		return ret;
	}


	public static void addLocalisedReportEntry(final CheckReport report, final String checkId,
		final ResultType reportEntryType, final URI[] affectedElements, final String msgKey,
		final String bundleName,	final Class<?> localisingClass, final LocalisedString... args) {

		// A localised report gets one message per preferred locale, and the message stored under
		// Locale.ROOT becomes the default message.
		if ( report instanceof LocalisedCheckReport) {
			final LocalisedCheckReport lcr = (LocalisedCheckReport) report;

			final List<Locale> locales = lcr.getPreferredLocales();
			final Map<Locale, String> locs = LocalisationTools.fillLocalisedMessage(null,
				msgKey, bundleName, locales, localisingClass, lcr.locFac, args);
			lcr.addReportEntry(checkId, reportEntryType, locs.get(Locale.ROOT), locs, affectedElements);
		} else {
			// A plain report gets a single message, localised to its one preferred locale.
			final Locale locale = report.getPreferredLocale();
			final String locMsg = getLocalisedMessage(msgKey, bundleName, locale, localisingClass, report, args);
			report.addReportEntry(checkId, reportEntryType, locMsg, affectedElements);
		}
	}

	public static String getLocalisedMessage(final String msgKey, final String bundleName,
		final Locale locale, final Class<?> localisingClass,
		final CheckReport report, final LocalisedString... args) {

		// Only a localised report can supply a factory; for a plain report, null is passed.
		final LocalisationFactory locFac =
			report instanceof LocalisedCheckReport ? ((LocalisedCheckReport) report).getLocalisationFactory() : null;
	 return	LocalisationTools.getLocalisedMessage(msgKey, bundleName, locale, localisingClass,
			locFac, args);
	}
}
