package de.bellero.adept2.util.i18n;

/**
 * Empty (default) bundle implementation
 */
public class BelleRoBundle_en extends BelleRoBundle {}
