package de.bellero.adept2.util.time.nl;

/**
 * Default implementation for English public holidays (i.e. default implementation with empty
 * public holidays).
 */
public class LocalPublicHolidays_en extends LocalPublicHolidays { /* default implementation */ }
