/*
 * Turns an XML filter made of alternatives, each a list of field comparisons, into a filter string
 * for the execution log plus the values that fill it. unmarshalExecutionLogFilterDisjunction walks
 * the alternatives and reads each comparison element through the FLTUnmarshaller helpers or the
 * local ones. It writes one "{c:column operator}" placeholder per value and adds that value to a
 * single shared parameter list at the same moment. This keeps the placeholders and the parameter
 * array in the same order. getLogCompOperatorFor turns each operator into the log's own spelling,
 * and unmarshalLogStringComparison rewrites LIKE wildcards before string values are stored.
 */
package de.bellero.adept2.xml1.core.logmanager.logs;

import static de.bellero.adept2.util.types.Pair.pair;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.filter.FLTUnmarshaller;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML unmarshaller used to create parts of filter expressions for {@link ExecutionHistory}s.
 */
public class EHUnmarshaller {

	/**
	 * Reads a state-change comparison. The first element child holds the comparator, which decides
	 * whether the listed changes are wanted (true) or excluded (false). Each following element
	 * holds the name of one StateChange. The do-while reads the first name before it checks for
	 * null, so at least one state element must follow the comparator.
	 */
	protected static Pair<Boolean, List<StateChange>> unmarshalStateComparison(Node node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		boolean positive = FLTUnmarshaller.unmarshalEnumerationComparator(child);
		child = XMLHelperTools.nextElement(child);

		List<StateChange> changes = new ArrayList<StateChange>();
		do {
			// Enum valueOf needs the exact constant name and throws IllegalArgumentException for
			// any other text.
			changes.add(StateChange.valueOf(child.getTextContent()));
			child = XMLHelperTools.nextElement(child);
		} while (child != null);

		return pair(positive, changes);
	}

	/**
	 * Gives the operator text written into a placeholder. LIKE becomes "~", MATCHES is rejected
	 * with an IllegalArgumentException, and every other operator uses its own toString text.
	 */
	protected static String getLogCompOperatorFor(ComparisonOperator op) {
		String ret;
		switch (op) {
		// The execution log uses '~' as LIKE operator.
		case LIKE:
			ret = "~";
			break;
		case MATCHES:
			String msg = "'%s' is not supported as comparison operator within the execution log.";
			throw new IllegalArgumentException(String.format(msg, op.toString()));
		default:
			ret = op.toString();
		}
		return ret;
	}

	/**
	 * Each element child of node is one alternative, and its comparisons are joined with AND. For
	 * example, an alternative with a timestamp and a node-ID filter, followed by an alternative
	 * with a template-name filter, gives "(({c:timestamp op} AND {c:nodeID op}) OR
	 * ({c:templateName op}))". The parameters for that example are [Timestamp, Integer, String],
	 * in the same order.
	 */
	public static Pair<String, Serializable[]> unmarshalExecutionLogFilterDisjunction(Node node) {
		List<List<String>> disj = new ArrayList<List<String>>();
		List<Serializable> params = new ArrayList<Serializable>();

		Element disjElem = XMLHelperTools.getElement(node.getFirstChild());
		// The first %s is the log column and the second is the operator text.
		String colCompTempl = "{c:%s %s}";
		for (; disjElem != null; disjElem = XMLHelperTools.nextElement(disjElem)) {
			List<String> conj = new ArrayList<String>();

			Element child = XMLHelperTools.getElement(disjElem.getFirstChild());

			// The comparisons are read in a fixed tag order, and each loop takes the run of
			// neighbouring elements with its tag. After an element whose tag fits neither the
			// current step nor any later one, no later step matches, so the rest of that
			// alternative is not read.
			for (; XMLHelperTools.hasTagName(child, "filterTimestamp"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Long> pair = FLTUnmarshaller.unmarshalDateComparison(child);
				conj.add(String.format(colCompTempl, "timestamp", getLogCompOperatorFor(pair.getFirst())));
				// The date comparison gives milliseconds, which are wrapped as a
				// java.sql.Timestamp parameter.
				params.add(new Timestamp(pair.getSecond()));
			}
			for (; XMLHelperTools.hasTagName(child, "filterInstanceLogID"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, UUID> pair = FLTUnmarshaller.unmarshalUUIDComparison(child);
				conj.add(String.format(colCompTempl, "instanceLogID", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterNodeID"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Integer> pair = FLTUnmarshaller.unmarshalIntComparison(child);
				conj.add(String.format(colCompTempl, "nodeID", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterIteration"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Integer> pair = FLTUnmarshaller.unmarshalIntComparison(child);
				conj.add(String.format(colCompTempl, "iteration", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			// At most one state-change element is read per alternative, so this is an if and not a
			// loop, and the cursor is moved by hand below.
			if (XMLHelperTools.hasTagName(child, "filterStateChange")) {
				Pair<Boolean, List<StateChange>> pair = unmarshalStateComparison(child);
				// For a positive comparison, the changes are joined with OR inside their own
				// parentheses, so a match on any one is enough. For example, [A, B] gives
				// "({c:stateChange EQ} OR {c:stateChange EQ})", with the byte codes of A and B as
				// parameters, where EQ is the EQUALS text.
				if (pair.getFirst().booleanValue()) {
					StringBuilder sb = new StringBuilder();
					sb.append("(");
					List<StateChange> changes = pair.getSecond();
					for (int i = 0; i < changes.size(); ++i) {
						sb.append(String.format(colCompTempl, "stateChange", ComparisonOperator.EQUALS.toString()));
						params.add(Byte.valueOf(changes.get(i).getCode()));

						if (i + 1 < changes.size()) sb.append(" OR ");
					}
					sb.append(")");
					conj.add(sb.toString());
				}
				else {
					// For a negative comparison, each change becomes its own NOTEQUALS conjunct,
					// so the entry must differ from every listed change.
					for (StateChange change : pair.getSecond()) {
						conj.add(String.format(colCompTempl, "stateChange", ComparisonOperator.NOTEQUALS.toString()));
						params.add(Byte.valueOf(change.getCode()));
					}
				}
				child = XMLHelperTools.nextElement(child);
			}

			for (; XMLHelperTools.hasTagName(child, "filterAgentID"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Long> pair = FLTUnmarshaller.unmarshalLongComparison(child);
				conj.add(String.format(colCompTempl, "agentID", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterOrgPositionID"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Long> pair = FLTUnmarshaller.unmarshalLongComparison(child);
				conj.add(String.format(colCompTempl, "agentOrgPositionID", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterClientDelay"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Long> pair = FLTUnmarshaller.unmarshalLongComparison(child);
				// The client-delay filter compares against the clientTimestamp column.
				conj.add(String.format(colCompTempl, "clientTimestamp", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}

			for (; XMLHelperTools.hasTagName(child, "filterArbitraryString"); child = XMLHelperTools.nextElement(child)) {
				// String filters go through unmarshalLogStringComparison, so LIKE patterns get the
				// log's wildcards.
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "arbitraryString", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());

			}
			for (; XMLHelperTools.hasTagName(child, "filterNodeName"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "nodeName", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterInstanceName"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "instanceName", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());

			}
			for (; XMLHelperTools.hasTagName(child, "filterTemplateName"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "templateName", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			// The view-only flag may appear only once, so it is read with an if and the cursor is
			// moved by hand.
			if (XMLHelperTools.hasTagName(child, "filterSupportsViewOnly")) {
				Pair<ComparisonOperator, Boolean> pair = FLTUnmarshaller.unmarshalBooleanComparison(child);
				conj.add(String.format(colCompTempl, "supportsViewOnly", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());

				child = XMLHelperTools.nextElement(child);
			}
			for (; XMLHelperTools.hasTagName(child, "filterErrorMessage"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "message", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterErrorState"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, String> pair = unmarshalLogStringComparison(child);
				conj.add(String.format(colCompTempl, "state", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}
			for (; XMLHelperTools.hasTagName(child, "filterErrorCode"); child = XMLHelperTools.nextElement(child)) {
				Pair<ComparisonOperator, Long> pair = FLTUnmarshaller.unmarshalLongComparison(child);
				conj.add(String.format(colCompTempl, "code", getLogCompOperatorFor(pair.getFirst())));
				params.add(pair.getSecond());
			}

			// An alternative is added even when none of its children matched, and it then shows up
			// as "()" in the filter.
			disj.add(conj);
		}

		// Builds "((c1 AND c2) OR (c3))" from the lists. A node with no element children gives
		// "()" and an empty parameter array.
		StringBuilder filter = new StringBuilder();
		filter.append("(");
		for (int i = 0; i < disj.size(); ++i) {
			filter.append("(");

			List<String> conj = disj.get(i);
			for (int j = 0; j < conj.size(); ++j) {
				filter.append(conj.get(j));

				if (j + 1 < conj.size()) filter.append(" AND ");
			}

			filter.append(")");
			if (i + 1 < disj.size()) filter.append(" OR ");

		}
		filter.append(")");

		// The parameter array matches the placeholders in order of appearance, one value for each
		// placeholder.
		return pair(filter.toString(), params.toArray(new Serializable[params.size()]));
	}

	/**
	 * For LIKE, '*' becomes '%' and '?' becomes '_', so "ab*c?" becomes "ab%c_". Values compared
	 * with any other operator are returned unchanged.
	 */
	private static Pair<ComparisonOperator, String> unmarshalLogStringComparison(Element child) {
		Pair<ComparisonOperator, String> comparison = FLTUnmarshaller.unmarshalStringComparison(child);
		// converts the wildcard characters of LIKE to the ones of the execution log
		ComparisonOperator operator = comparison.getFirst();
		String value = comparison.getSecond();

		if (operator == ComparisonOperator.LIKE) {
			value = value.replace('*', '%');
			value = value.replace('?', '_');
		}

		return pair(operator, value);
	}
}
