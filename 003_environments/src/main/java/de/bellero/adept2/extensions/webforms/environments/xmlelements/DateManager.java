/*
 * Keeps a date format for each date control and the dates supplied for input parameters, and turns
 * them into the text a control shows. setDateFormat stores a control's format, built from its date
 * and time patterns. setInputDate stores a date under an input parameter name. getDateValue asks
 * the data manager which input parameter feeds the control, then formats that parameter's date
 * with the control's format. A control shows an empty string until a date has been set for its
 * input parameter. A control without a stored format gets the locale's medium date style.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.StringTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Manages the date formats and values of the dates in a form.
 *
 */
public class DateManager {

  /**
   * Keyed by control name and filled only by setDateFormat. A later call for the same control
   * replaces the earlier format.
   */
  private final Map<String, DateFormat> dateFormats;
  private final Map<String, Boolean> calendarFormats;

  // Input dates in different formats.
  private Map<String, Date> inputDateFormats;

  private final RuntimeContext rc;


  /**
   * Initializes the date manager.
   */
  public DateManager(RuntimeContext rc) {
    this.rc = rc;
    dateFormats = new HashMap<String, DateFormat>();
    calendarFormats = new HashMap<String, Boolean>();
    inputDateFormats = new HashMap<String, Date>();

  }


  /**
   * @param controlName
   * @return the dateFormat for this type of date
   */
  public DateFormat getDateFormat(String controlName) {
    // A control without a stored format gets a new medium-style date format in the agent's locale
    // on each call, so no time part is shown.
    if (dateFormats.containsKey(controlName))
      return dateFormats.get(controlName);
    else
      return DateFormat.getDateInstance(DateFormat.MEDIUM, rc.getAgent().getLocale());
  }

  /**
   * @param controlName
   * @param datePattern
   * @param timePattern
   * @param calendar date picker/calendar
   */
  public void setDateFormat(String controlName, String datePattern, String timePattern,
      Boolean calendar) {
    boolean useDate = false;
    boolean useTime = false;
    boolean useDefault = false;

    // An empty pattern means that part is not shown. "default" in either pattern switches the
    // whole format to the locale's medium style. For example, "dd.MM.yyyy" with "default" yields a
    // medium date-time format, and the custom date pattern is dropped.
    if (datePattern.length() > 0) {
      useDate = true;
      if (datePattern.equalsIgnoreCase("default"))
        useDefault = true;

    }

    if (timePattern.length() > 0) {
      useTime = true;
      if (timePattern.equalsIgnoreCase("default"))
        useDefault = true;
    }

    DateFormat dateFormat;
    Locale locale = rc.getAgent().getLocale();


    // When both patterns are empty, only a medium date is used. Custom patterns are joined with a
    // space, so "dd.MM.yyyy" and "HH:mm" become "dd.MM.yyyy HH:mm".
    if (useDefault || (!useDate && !useTime)) {

      if (useDate && useTime)
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
      else if (useTime)
        dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
      else
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    } else
      // none default format
      dateFormat = (useDate && useTime) ? new SimpleDateFormat(datePattern + " " + timePattern,
          locale) : (useTime ? new SimpleDateFormat(timePattern, locale) : new SimpleDateFormat(
          datePattern, locale));

    dateFormats.put(controlName, dateFormat);
    calendarFormats.put(controlName, calendar);
  }

  /**
   * Set input date for controls.
   *
   * @param inputFieldName - name of input parameter
   * @param date
   */
  public void setInputDate(String inputFieldName, Date date) {
    // A later date for the same input parameter overwrites the earlier one.
    inputDateFormats.put(inputFieldName, date);
  }

  /**
   * Get the changed date value for a date control based on input date.
   *
   * @param controlName - name if date control
   * @return date string in the date format of the control
   */
  public String getDateValue(String controlName) {
    String value = "";

    // If the control has no input parameter, or no date was set for it, the value stays "".
    String inputParameter = rc.getDataManager().getInputParameterOfControl(controlName);
    if (StringTools.hasValue(inputParameter)) {
      if (inputDateFormats.containsKey(inputParameter)) {
        Date inputDate = inputDateFormats.get(inputParameter);
        DateFormat df = getDateFormat(controlName);
        value = df.format(inputDate);

        // The block below only writes a debug message and leaves the returned value unchanged.
        if (rc.getLogger().isLoggable(Level.FINE)) {
          boolean dateOnly = false;

          Control control = rc.getControlManager().getControl(controlName);
          // dateOnly is true only for a Date control of DATE type that has no time pattern. For
          // any other control it stays false.
          if (control.getDataType() == ProcessConstants.AdeptDataType.DATE && control instanceof de.bellero.adept2.extensions.webforms.environments.controls.Date) {
            de.bellero.adept2.extensions.webforms.environments.controls.Date dateControl = (de.bellero.adept2.extensions.webforms.environments.controls.Date) control;
            dateOnly = !StringTools.hasValue(dateControl.getTimePattern());
          }

          String utcDate = "";
          // The date is also shown in UTC, so the logged instant does not depend on the server's
          // time zone.
          SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
          utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          utcDate = utcFormat.format(inputDate);

          String msg = String.format(
              "DateManager::getDateValue %s=%s, UTC=%s, dateOnly=%s", controlName,
              value, utcDate, dateOnly);
          rc.getLogger().fine(msg);
        }
      }
    }

    return value;
  }
}
