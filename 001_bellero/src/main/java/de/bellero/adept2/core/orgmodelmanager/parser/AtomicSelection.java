package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.CmpOperator;

/**
 * A selection {@code attribute operator value} of one step of a rule.
 */
public interface AtomicSelection {

	/** @return the attribute name */
	String getAttributeName();

	/** @return the comparison operator */
	CmpOperator getCmpOperator();

	/** @return the value: a {@code ParameterRef} for {@code ${name}}, else the literal string */
	Object getValue();
}
