package de.bellero.adept2.model.common.i18n;

/**
 * A value that can be an argument of a localised message; its text is its {@code toString()}.
 */
public interface LocalisedString {
}
