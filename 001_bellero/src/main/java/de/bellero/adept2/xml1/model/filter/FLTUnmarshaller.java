package de.bellero.adept2.xml1.model.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Reads the comparisons of the filters in xml1 documents. A comparison element holds the name of a
 * {@link ComparisonOperator} as its first child and the value to compare with as its second;
 * dates are given in milliseconds since 1970.
 */
public class FLTUnmarshaller {

	private static ComparisonOperator operator(final Element comparison) {
		return ComparisonOperator.valueOf(XMLHelperTools.getElement(comparison.getFirstChild()).getTextContent());
	}

	private static Element value(final Element comparison) {
		return XMLHelperTools.nextElement(XMLHelperTools.getElement(comparison.getFirstChild()));
	}

	/**
	 * @param element the element holding the name of a comparison operator
	 * @return {@code true} for {@link ComparisonOperator#EQUALS}: the values listed after it are
	 *         included; {@code false} for another operator: they are excluded
	 */
	public static boolean unmarshalEnumerationComparator(final Element element) {
		return ComparisonOperator.valueOf(element.getTextContent()) == ComparisonOperator.EQUALS;
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the date in milliseconds since 1970
	 */
	public static Pair<ComparisonOperator, Long> unmarshalDateComparison(final Element comparison) {
		return new Pair<>(operator(comparison), BasicUnmarshaller.unmarshalLong(value(comparison)));
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the number
	 */
	public static Pair<ComparisonOperator, Long> unmarshalLongComparison(final Element comparison) {
		return new Pair<>(operator(comparison), BasicUnmarshaller.unmarshalLong(value(comparison)));
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the number
	 */
	public static Pair<ComparisonOperator, Integer> unmarshalIntComparison(final Element comparison) {
		return new Pair<>(operator(comparison), BasicUnmarshaller.unmarshalInteger(value(comparison)));
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the UUID
	 */
	public static Pair<ComparisonOperator, UUID> unmarshalUUIDComparison(final Element comparison) {
		return new Pair<>(operator(comparison), BasicUnmarshaller.unmarshalUUID(value(comparison)));
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the string
	 */
	public static Pair<ComparisonOperator, String> unmarshalStringComparison(final Element comparison) {
		return new Pair<>(operator(comparison), value(comparison).getTextContent());
	}

	/**
	 * @param comparison the comparison element
	 * @return the operator and the truth value
	 */
	public static Pair<ComparisonOperator, Boolean> unmarshalBooleanComparison(final Element comparison) {
		return new Pair<>(operator(comparison), BasicUnmarshaller.unmarshalBoolean(value(comparison)));
	}
}
