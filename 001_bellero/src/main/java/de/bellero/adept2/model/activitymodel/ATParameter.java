package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.Parameter;

/**
 * A parameter of an activity template.
 */
public interface ATParameter
extends Parameter {
}
