package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.EntityType;

/**
 * A rule without set operators: a path of entity steps, each with an optional selection, and of
 * function steps, for example {@code Agent(id = ${agent})} or {@code OrgPosition(name = 'x').Agent}.
 */
public interface AtomicEntityExpression
extends EntityExpression {

	/** @return the number of entity steps */
	int getEntityCount();

	/**
	 * @param index the position among the entity steps
	 * @return the entity type of the step
	 */
	EntityType getEntityTypeAt(int index);

	/**
	 * @param index the position among the entity steps
	 * @return the selection of the step, an {@link AtomicSelection}, or {@code null}
	 */
	Object getSelectionAt(int index);

	/** @return the number of function steps */
	int getFunctionCount();
}
