package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

/**
 * An edge between two nodes. The edge code labels the branches of an XOR split;
 * {@link Integer#MIN_VALUE} means no code.
 */
public interface Edge
extends UserAttributeContainer {

	/** @return the edge type */
	EdgeType getType();

	/** @return the edge code */
	long getEdgeCode();
}
