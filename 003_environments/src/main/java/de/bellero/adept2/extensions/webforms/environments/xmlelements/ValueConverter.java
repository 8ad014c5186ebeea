/*
 * Converts control values between strings and booleans, whole numbers, decimals, dates and URIs.
 * Format methods use the agent's locale. Parse methods try several formats in turn and keep the
 * first that succeeds. Every parser except parseBoolean returns null when no attempt succeeds. The
 * controlName parameter matters only to formatDate and parseDate: they get the control's
 * configured DateFormat from the date manager and check the control to decide whether the time of
 * day counts.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

public class ValueConverter {

    private final RuntimeContext rc;

    public ValueConverter(RuntimeContext rc) {
        this.rc = rc;
    }

    public String formatBoolean(String controlName, boolean value) {
        return Boolean.toString(value);
    }

    /**
     * "true" or "1" gives TRUE and "false" or "0" gives FALSE, with case ignored for the words.
     * Any other non-empty text counts as TRUE and the empty string as FALSE, so "yes" yields TRUE.
     */
    public Boolean parseBoolean(String controlName, String controlValue) {
        Boolean value;
        if (controlValue.equalsIgnoreCase("true") || controlValue.equals("1")) {
            value = Boolean.TRUE;
        } else if (controlValue.equalsIgnoreCase("false") || controlValue.equals("0")) {
            value = Boolean.FALSE;
        } else {
            value = controlValue.length() > 0;
        }
        return value;
    }

    public String formatInteger(String controlName, long value) {
        NumberFormat nf = NumberFormat.getIntegerInstance(rc.getAgent().getLocale());
        // Grouping is switched off so a value formats as "12345" rather than with locale
        // separators.
        nf.setGroupingUsed(false);
        return nf.format(value);
    }

    /**
     * Tries the agent's locale first, then US, then Long.valueOf, and returns null if all three
     * fail. NumberFormat.parse accepts a leading number and ignores what follows, so a later
     * fallback only runs when an earlier format finds no number at the start.
     */
    public Long parseInteger(String controlName, String controlValue) {
        Long value = null;

        // first try the user's locale
        try {
            NumberFormat nf = NumberFormat.getIntegerInstance(rc.getAgent().getLocale());
            value = nf.parse(controlValue).longValue();
        } catch (ParseException e) { /* nothing */ }

        // then try US "en_US"
        if (value == null) {
            try {
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
                value = nf.parse(controlValue).longValue();
            } catch (ParseException e) { /* nothing */ }
        }

        // then try to simply read it as long 
        if (value == null) {
            try {
                value = Long.valueOf(controlValue);
            } catch (NumberFormatException e) { /* nothing */ }
        }

        return value;
    }

    public String formatFloat(String controlName, double value) {
        NumberFormat nf = NumberFormat.getInstance(rc.getAgent().getLocale());
        nf.setGroupingUsed(false);
        return nf.format(value);
    }

    public Double parseFloat(String controlName, String controlValue) {
        Double value = null;

        // first try to simply read it as double 
        try {
            // Double.valueOf runs first, so a plain "1.5" is always read with a dot as the decimal
            // separator, whatever the locale. Locale-specific text such as "1,5" reaches the
            // NumberFormat attempts only when this fails.
            value = Double.valueOf(controlValue);
        } catch (NumberFormatException e) { /* nothing */ }

        // then try the user's locale
        if (value == null) {
            try {
                NumberFormat nf = NumberFormat.getInstance(rc.getAgent().getLocale());
                value = nf.parse(controlValue).doubleValue();
            } catch (ParseException e) { /* nothing */ }
        }

        // then try US "en_US" 
        if (value == null) {
            try {
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                value = nf.parse(controlValue).doubleValue();
            } catch (ParseException e) { /* nothing */ }
        }

        return value;
    }

    public String formatDate(String controlName, Date value) {
        DateFormat df = rc.getDateManager().getDateFormat(controlName);
        return df.format(value);
    }

    public Date parseDate(String controlName, String controlValue) {
        DateFormat df = rc.getDateManager().getDateFormat(controlName);

        // if the pattern contains the time, we cannot ignore the time here
        // (date-only values are parsed in UTC)
        Control control = rc.getControlManager().getControl(controlName);
        // Only a Date control decides date and time use from its patterns. Any other control is
        // treated as date only, so its values are parsed in UTC.
        boolean useDate, useTime;
        if (control instanceof de.bellero.adept2.extensions.webforms.environments.controls.Date) {
            de.bellero.adept2.extensions.webforms.environments.controls.Date dateControl
                    = (de.bellero.adept2.extensions.webforms.environments.controls.Date) control;
            useDate = dateControl.getDatePattern() != null;
            useTime = dateControl.getTimePattern() != null;
        } else {
            useDate = true;
            useTime = false;
        }
        final boolean dateOnly = ! useTime;
        
        // first try the pattern from the configuration
        Date date = tryParseDate(controlValue, df, dateOnly);

        // not parsed -> try user's locale
        if (date == null) {
            Locale locale = rc.getAgent().getLocale();
            DateFormat localeDf;
            // With both a date and a time pattern this uses the SHORT date-time style, and with
            // only a time pattern the SHORT time style. Every other case uses the SHORT date
            // style, including a Date control with neither pattern.
            if (useDate && useTime) {
                localeDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            } else if (useTime) {
                localeDf = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            } else {
                localeDf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            }
            date = tryParseDate(controlValue, localeDf, dateOnly);
        }

        // finally try yyyy-MM-dd (ISO-8601 format)
        if (date == null) {
            // Last resort is the plain year-month-day layout, applied after the configured and
            // locale formats have both failed.
            DateFormat isoDf = new SimpleDateFormat("yyyy-MM-dd");
            date = tryParseDate(controlValue, isoDf, dateOnly);
        }

        // The UTC rendering is built only when FINE logging is on, so the extra formatting costs
        // nothing otherwise.
        if (rc.getLogger().isLoggable(Level.FINE)) {
            String utcDate = "";
            if (date != null) {
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                utcDate = utcFormat.format(date);
            }
            String msg = "Result: %s: controlValue=%s, parsed date=%s, UTC=%s, dateOnly=%s";
            msg = String.format(msg, controlName, controlValue, date, utcDate, dateOnly);
            rc.getLogger().fine(msg);
        }

        return date;
    }

    private Date tryParseDate(String controlValue, DateFormat df, boolean dateOnly) {
        if (dateOnly) {
            // The format is cloned before its time zone is changed. This leaves the instance
            // returned by the date manager, or the caller's format, untouched. A date-only value
            // then parses to midnight UTC of that day, whatever the server's default zone is.
            df = (DateFormat) df.clone();
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return df.parse(controlValue);
        } catch (ParseException ex) {
            // A ParseException is turned into null, which tells parseDate to try its next format.
            return null;
        }
    }

    /**
     * Returns null for text that is not valid URI syntax instead of passing on the exception.
     */
    public URI parseURI(String controlName, String controlValue) {
        try {
            return new URI(controlValue);
        } catch (URISyntaxException ex) {
            return null;
        }
    }
}
