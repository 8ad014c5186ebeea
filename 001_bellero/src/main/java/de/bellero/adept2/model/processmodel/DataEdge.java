package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

/**
 * An edge between a node and a data element: the node reads or writes the data element.
 */
public interface DataEdge
extends UserAttributeContainer {

	/** @return the access type */
	AccessType getType();

	/** @return whether the access is optional */
	boolean isOptional();
}
