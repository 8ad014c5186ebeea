/*
 * Turns an activity's read and write parameters into a SurveyJS survey definition: a JSONObject
 * with one page and question numbers turned off. Parameters are grouped by their trimmed Section
 * setting, and each one is tagged with a direction: FALSE for read only, TRUE for write only, or
 * null when a read and a write parameter of the same name share a section. Each named section
 * becomes a panel, and parameters without a section go directly into the page's elements. Within a
 * group, parameters are sorted by their Position comparator. createElement then builds a dropdown
 * or iframe from the Select or BrowserURL settings, or otherwise a field chosen by data type.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyJsGenerator {

	/**
	 * Read parameters become the input set of the two-argument overload, and write parameters
	 * become its output set.
	 */
	public JSONObject generateSurvey(AbstractActivity activity) {

		Set<? extends Parameter> input = activity.getParameters(ActivityConstants.AccessType.READ);
		Set<? extends Parameter> output = activity.getParameters(ActivityConstants.AccessType.WRITE);

		return generateSurvey(input, output);

	}

	/**
	 * Inputs must be filed before outputs, because an output only merges with an input pair
	 * already present in its section. Panels come out in HashMap iteration order; only the order
	 * within a section is sorted. Example: an input and an output both named "amount" in section
	 * "Order" yield one pair with direction null, shown as a single editable field in an "Order"
	 * panel.
	 */
	public JSONObject generateSurvey(Set<? extends Parameter> input, Set<? extends Parameter> output) {
		JSONObject ret = new JSONObject();

		Comparator<Parameter> paramComp = new ParameterComparator("Position");
		// Pairs are compared by their parameters alone, so the direction flag plays no part in
		// ordering.
		Comparator<Pair<Parameter, Boolean>> directedParamComp = (p1, p2) -> paramComp.compare(p1.getFirst(), p2.getFirst());
		JSONArray pages = new JSONArray();
		ret.put("pages", pages);
		ret.put("showQuestionNumbers", "off");
		JSONObject outline = new JSONObject();
		JSONArray elements = new JSONArray();
		outline.put("elements", elements);
		// The single page and its element array are created up front; panels and unsectioned
		// widgets are appended to this array below.
		pages.put(outline);

		// Prepare Param collections in order to ensure hierarchical sorting
		// (section -> collection of parameters with their direction)
		// Will contain all parameters with their section
		// We distinguish the directional parameters by a flag
		// Later on, this is used to make input/output read-only by configuration
		Map<String, Collection<Pair<Parameter, Boolean>>> map = new HashMap<>();
		if (0 < input.size()) {

			for (Parameter param : input) {
				ActivityConfiguration actConf = param.getConfiguration();
				// The key is the trimmed Section value; a null key later puts the parameter
				// directly on the page instead of in a panel.
				String section = StringTools.trimToNull(actConf.getString("Section"));
				Collection<Pair<Parameter, Boolean>> paramColl;
				if (map.containsKey(section)) {
					paramColl = map.get(section);
				} else {
					paramColl = new HashSet<>();
					map.put(section, paramColl);
				}
				// FALSE marks a read-only parameter; an output of the same name filed later may
				// replace this pair.
				paramColl.add(new Pair<>(param, Boolean.FALSE));
			}
		}

		if (0 < output.size()) {

			for (Parameter param : output) {
				ActivityConfiguration actConf = param.getConfiguration();
				String section = StringTools.trimToNull(actConf.getString("Section"));
				Collection<Pair<Parameter, Boolean>> paramColl;
				if (map.containsKey(section)) {
					paramColl = map.get(section);
				} else {
					paramColl = new HashSet<>();
					map.put(section, paramColl);
				}
				//if input and output parameter share the same name,
				//we must decide whether the representation is output only,
				//or input and output
				Boolean direction;
				// Removing succeeds only if an input pair of the same name was already filed
				// under the same section. The single entry then stands for both directions (null);
				// otherwise it is write only (TRUE).
				if (paramColl.removeIf(
						p -> Boolean.FALSE.equals(p.getSecond()) && p.getFirst().getName().equals(param.getName()))) {
					direction = null;	//Both
				} else {
					direction = Boolean.TRUE;//Write only
				}
				// Because the matching input pair was removed, a shared name appears once in the
				// section, not twice.
				paramColl.add(new Pair<>(param, direction));
			}
		}

		// Next step: generate widgets for parameters

		SortedSet<Pair<Parameter, Boolean>> ss = new TreeSet<>(Comparator.nullsLast(directedParamComp));
		for (Map.Entry<String, Collection<Pair<Parameter, Boolean>>> p : map.entrySet()) {
			Collection<Pair<Parameter, Boolean>> paramColl = p.getValue();
			if (null != paramColl) {
				// Create new panel and hierarchical model structure for a
				// named section
				JSONArray panelArray;
				// A non-null key gets its own panel, named and titled after the section; the null
				// key writes straight into the page's elements.
				if (null != p.getKey()) {
					JSONObject panel = new JSONObject();
					panel.put("type", "panel");
					panel.put("name", p.getKey());
					panelArray = new JSONArray();
					panel.put("elements", panelArray);
					panel.put("title", p.getKey());
					elements.put(panel);
				} else {
					panelArray = elements;
				}

				// Start to fill panels with elements
				ss.addAll(p.getValue());
				for (Pair<Parameter, Boolean> pair : ss) {
					// Each pair's direction flag is passed on as isOutput, so the widget builders
					// receive null when a parameter goes both ways.
					panelArray.put(createElement(pair.getFirst(), pair.getSecond()));
				}
			}
			ss.clear();
		}

		return ret;
	}

	/**
	 * A Select or BrowserURL setting takes priority over the data type: either one yields a
	 * dropdown or an iframe instead of a typed field.
	 */
	protected JSONObject createElement(Parameter param, Boolean isOutput) {
		JSONObject ret;
		if (StringTools.hasValue(param.getConfiguration().getString("Select"))
				|| StringTools.hasValue(param.getConfiguration().getString("BrowserURL"))) {
			ret = createParamTypeElement(param, isOutput);
		} else {
			ret = createBasicElement(param, isOutput);
		}
		return ret;
	}

	/**
	 * Select is checked first, so a parameter with both settings becomes a dropdown. Select holds
	 * comma-separated value=text entries. Example: "1=Low,2=High" on an INTEGER parameter yields
	 * the choices {text "Low", value 1} and {text "High", value 2}, while a lone entry "3" yields
	 * text 3 and value 3.
	 */
	protected JSONObject createParamTypeElement(Parameter param, Boolean isOutput) {
		JSONObject ret = new JSONObject();
		String conf = param.getConfiguration().getString("Select");
		if (StringTools.hasValue(conf)) {
			// We have a dropdown item in place
			String[] entries = conf.split(",");
			ret.put("type", "dropdown");
			ret.put("name", param.getName());
			JSONArray array = new JSONArray();
			ret.put("choices", array);

			// Only a pure input (FALSE) is read-only; write-only and shared parameters stay
			// selectable.
			if (null != isOutput && !isOutput) {
				ret.put("readOnly", true);
			}

			for (String entry : entries) {
				JSONObject item = new JSONObject();
				String[] parts = entry.split("=");

				Integer intValue;
				if (ProcessConstants.AdeptDataType.INTEGER.equals(param.getDataType())) {
					// Integer.parseInt does not trim whitespace, so an entry such as " 2", or any
					// non-numeric value, throws NumberFormatException out of generateSurvey.
					intValue = Integer.parseInt(parts[0]);
				} else {
					intValue = null;
				}

				// Text after "=" is used as the label when present; otherwise the label falls back
				// to the parsed number or the raw entry. Anything after a second "=" is ignored.
				if (1 < parts.length) {
					item.put("text", parts[1]);
				} else if (null != intValue) {
					item.put("text", intValue.intValue());
				} else {
					item.put("text", parts[0]);
				}

				if (null != intValue) {
					item.put("value", intValue.intValue());
				} else {
					item.put("value", parts[0]);
				}
				array.put(item);
			}
		} else {
			conf = param.getConfiguration().getString("BrowserURL");
			if (StringTools.hasValue(conf)) {
				ret.put("type", "html");
				ret.put("name", param.getName());
				// The %% in the format produces a literal percent sign, giving a width of 90%; the
				// URL is inserted as given.
				ret.put("html", String.format(
						"<iframe src=\"%s\" width=\"90%%\" height=\"400\" name=\"iFrame\" title=\"External URL\">\n</iframe>",
						conf));
			}
		}
		return ret;
	}

	/**
	 * The name is set before the switch for every data type. USERDEFINED replaces this object with
	 * the one createUserdefinedType builds, and a data type with no matching case gets only the
	 * name.
	 */
	protected JSONObject createBasicElement(Parameter param, Boolean isOutput) {
		JSONObject ret = new JSONObject();

		ret.put("name", param.getName());
		switch (param.getDataType()) {
		case BOOLEAN:
			ret.put("type", "boolean");
			ret.put("labelTrue", "yes");
			ret.put("labelFalse", "No");
			if (null != isOutput && !isOutput) {
				ret.put("readOnly", "Yes");
			}
			break;
		case DATE:
			// For DATE, FLOAT, INTEGER, plain STRING and URI, only FALSE is read-only. A parameter
			// that is both (null) stays editable here, like the boolean, comment and
			// dropdown widgets.
			if (null == isOutput || isOutput) {
				ret.put("type", "text");
				ret.put("description", param.getDescription());
				// Editable dates use a datetime-local input, while the read-only form is a plain
				// text field with no input type.
				ret.put("inputType", "datetime-local");
			} else {
				ret.put("type", "text");
				ret.put("readOnly", true);
				ret.put("name", param.getName());
				ret.put("description", param.getDescription());
			}
			break;
		case FLOAT:
			// FLOAT and INTEGER build identical fields: editable ones use a number input, and the
			// read-only form drops that input type.
			if (null == isOutput || isOutput) {
				ret.put("type", "text");
				ret.put("inputType", "number");
				ret.put("description", param.getDescription());
			} else {
				ret.put("type", "text");
				ret.put("readOnly", true);
				ret.put("description", param.getDescription());
			}
			break;
		case INTEGER:
			if (null == isOutput || isOutput) {
				ret.put("type", "text");
				ret.put("inputType", "number");
				ret.put("description", param.getDescription());
			} else {
				ret.put("type", "text");
				ret.put("readOnly", true);
				ret.put("description", param.getDescription());
			}
			break;
		case STRING:
			String conf = param.getConfiguration().getString("Lines");
			// A Lines setting turns the string into a multi-line comment box, and its rows value
			// is copied as the raw string.
			if (StringTools.hasValue(conf)) {
				ret.put("type", "comment");
				ret.put("rows", conf);
				if (null != isOutput && !isOutput) {
					ret.put("readOnly", true);
				}
			} else {

				if (null == isOutput || isOutput) {
					ret.put("type", "text");
					ret.put("description", param.getDescription());
				} else {
					ret.put("type", "text");
					ret.put("readOnly", true);
					ret.put("description", param.getDescription());
				}
			}
			break;
		case URI:
			if (null == isOutput || isOutput) {
				ret.put("type", "text");
				ret.put("name", param.getName());
				ret.put("description", param.getDescription());
			} else {
				ret.put("type", "text");
				ret.put("readOnly", true);
				ret.put("name", param.getName());
				ret.put("description", param.getDescription());
			}
			break;
		case USERDEFINED:
			ret = createUserdefinedType(param, isOutput);
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * The widget is chosen by the user-defined type name. "java.util.List" and "List" give a
	 * multipletext question; every other name, including "File" and "FileUDT", gives a file upload
	 * with maxSize "0".
	 */
	protected JSONObject createUserdefinedType(final Parameter param, final Boolean isOutput) {
		final JSONObject ret = new JSONObject();
		ret.put("name", param.getName());
		switch (param.getUDTName()) {
		case "java.util.List":
			ret.put("type", "multipletext");
			JSONArray items = new JSONArray();
			break;
		case "File":
			ret.put("type", "file");
			ret.put("maxSize", "0");
			break;
		case "FileUDT":
			ret.put("type", "file");
			ret.put("maxSize", "0");
			break;
		case "List":
			ret.put("type", "multipletext");
			JSONArray items2 = new JSONArray();
			break;
		default:
			ret.put("type", "file");
			ret.put("maxSize", "0");
			break;
		}
		return ret;
	}

}
