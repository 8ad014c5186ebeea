package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.Parameter;

/**
 * A parameter in the process model: of a process, an activity or a node's system data.
 */
public interface ProcessModelParameter
extends Parameter {
}
