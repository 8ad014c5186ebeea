package de.bellero.adept2.model.filter;

/**
 * The factory for filters on the models, as the model factory registry hands it out.
 */
public interface FilterFactory {

	/**
	 * @param type the class of the model objects, such as a model interface
	 * @return the factory of the attributes of this class
	 */
	AttributeFactory createAttributeFactory(Class<?> type);

	/**
	 * @param attribute the attribute to compare
	 * @param operator the operator
	 * @param value the value to compare with
	 * @return the filter that compares the attribute's value of an object with the value
	 */
	Filter createComparisonFilter(Attribute attribute, ComparisonOperator operator, Object value);

	/**
	 * @param filters the filters
	 * @return the filter that an object fulfils if it fulfils all the filters
	 */
	Filter createAndFilter(Filter... filters);
}
