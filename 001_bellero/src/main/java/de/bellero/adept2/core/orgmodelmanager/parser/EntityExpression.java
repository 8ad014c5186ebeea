package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * A parsed staff assignment rule: it selects entities of the organisational model.
 */
public interface EntityExpression {
}
