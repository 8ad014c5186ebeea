package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * An activity executed by a node.
 */
public interface Activity
extends ExecutableBusinessProcess, AbstractActivity, UserAttributeContainer {
}
