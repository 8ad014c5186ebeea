package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnection;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All visual parts of subform environments are passed from the portal to the extension components as
 * an xml string. The xml elements are held as subclasses of the xml element class in the extension
 * components. The partial xml strings for the controls of the subform environment all have an
 * identical structure. Therefore only one basic class for all controls is defined here. The control
 * elements that require specific treatment have an additional xml element class. Every child class
 * that is derived from this class implements their own draw method for their control type.
 */
public abstract class Control implements IControl {

	/**
	 * Absent attributes read as "" through getAttribute; only hasAttribute tells absent from
	 * empty.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	private Map<String, String> scripts = new HashMap<String, String>();
	private String subtableViewName;
	/**
	 * Stays -1 until setRow is called.
	 */
	private int row = -1;
	private boolean isSubtableViewElement = false;

	private RuntimeContext runtimeContext;

	/**
	 * Constructor.
	 */
	public Control() {
	}

	@Override
	public void init(RuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	/**
	 * Returns the runtime context for this control.
	 *
	 * @return The runtime context.
	 */
	protected RuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public boolean isReadOnly() {
		// Any non-empty value, even "false", makes the control read-only.
		return getAttribute("readonly").length() > 0;
	}

	public boolean isDisabled() {
		// Any non-empty value, even "false", makes the control disabled.
		return getAttribute("disabled").length() > 0;
	}

	public boolean isRequired() {
		// Only "true" in any case counts as required.
		return getAttribute("required").equalsIgnoreCase("true");
	}

	public ProcessConstants.AdeptDataType getDataType() {
		ProcessConstants.AdeptDataType dataType = null;

		if (hasAttribute("datatype")) {
			// An absent attribute gives null; a name that is no AdeptDataType constant makes
			// valueOf throw IllegalArgumentException.
			dataType = ProcessConstants.AdeptDataType.valueOf(getAttribute("datatype"));
		}
		return dataType;
	}

	@Override
	public void setSubtableViewElement(boolean isSubtableElement) {
		isSubtableViewElement = isSubtableElement;
	}

	@Override
	public boolean isSubtableViewElement() {
		return isSubtableViewElement;
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getDefaultValue() {
		// Allows the config to provide a default value for a control

		return getAttribute("preselection");
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public void setRow(int row) {
		this.row = row;
	}

	@Override
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public boolean hasAttribute(String attributeName) {
		return attributes.containsKey(attributeName);
	}

	@Override
	public String getAttribute(String attributeName) {
		String attribute = attributes.get(attributeName);
		if (attribute == null) {
			attribute = "";
		}
		return attribute;
	}

	@Override
	public void setAttribute(String attributeName, String attributeValue) {
		// A null value removes the attribute, so hasAttribute then returns false.
		if (attributeValue == null) {
			attributes.remove(attributeName);
		} else {
			attributes.put(attributeName, attributeValue);
		}
	}

	@Override
	public void setAttributes(Map<String, String> controlAttributes) {
		// The map is stored as given, not copied, so later changes by the caller show up here.
		attributes = controlAttributes;
	}

	@Override
	public abstract void draw(StringBuilder sb);

	@Override
	public Map<String, String> getScripts() {
		return scripts;
	}

	@Override
	public void setScripts(Map<String, String> controlScripts) {
		scripts = controlScripts;
	}

	@Override
	public String getScript(String scriptName) {
		String script = "";
		if (scripts.containsKey(scriptName)) {
			script = scripts.get(scriptName);
		}
		return script;
	}

	@Override
	public void setScript(String scriptName, String scriptValue) {
		scripts.put(scriptName, scriptValue);
	}

	/**
	 * Returns the names of the controls that should be reloaded when this one changes (e.g.,
	 * dependent drop-downs). Returns an empty list if no query is mapped to this control.
	 *
	 * @return Name of controls to be redrawn.
	 */
	@Override
	public List<String> getDependentControlsForReload() {
		DBConnection.Query query = getRuntimeContext().getDataManager().getQueryMappedToControl(getName());
		if (query == null) {
			getRuntimeContext().getLogger().warning("Control to reload doesn't have a mapped query: " + getName());
			return new ArrayList<String>();
		}
		return query.getReferencedControls();
	}

	@Override
	public boolean isCheckbox() {
		return false;
	}

	@Override
	public void setSubtableView(String subtableName) {
		subtableViewName = subtableName;
	}

	@Override
	public String getSubtableView() {
		return subtableViewName;
	}

	@Override
	public void setValue(String value) {
		// Empty values are ignored, so this cannot clear an existing "value" attribute, and a null
		// value throws.
		if (!value.equals("")) {
			attributes.put("value", value);
		}
	}

	/**
	 * Returns the validation script call for a control, showing errors.
	 *
	 * @return validation script call
	 */
	public String getValidationCall() {
		return getValidationCall(true);
	}

	/**
	 * Returns the validation script call for a control.
	 *
	 * @param showError
	 *            flag whether an error message should be shown on user input
	 * @return validation script call
	 */
	public String getValidationCall(boolean showError) {
		// For example, showError true gives "__validateControl(this, true);".
		return "__validateControl(this, " + Boolean.toString(showError) + ");";
	}

	/**
	 * Returns the computed style attributes for controls that are not part of a subtable view.
	 *
	 * @return A mapping of the CSS attributes to be set and their values.
	 */
	protected Map<String, String> getStyleMap() {
		Map<String, String> styleMap = new HashMap<String, String>();
		styleMap.put("position", "absolute");
		// Pixel attributes get "px" appended, e.g. width 200 gives "200px"; an absent attribute
		// gives just "px".
		styleMap.put("width", getAttribute("width") + "px");
		styleMap.put("height", getAttribute("height") + "px");
		styleMap.put("top", getAttribute("top") + "px");
		styleMap.put("left", getAttribute("left") + "px");
		styleMap.put("z-index", getAttribute("zorder"));
		styleMap.put("visibility", getAttribute("hidden"));
		if (hasAttribute("foreColor")) {
			styleMap.put("color", getAttribute("foreColor"));
		}
		if (hasAttribute("backColor")) {
			styleMap.put("background-color", getAttribute("backColor"));
		}
		styleMap.put("font-family", getAttribute("fontFamily"));
		styleMap.put("font-size", getAttribute("fontSize") + "px");
		if (hasAttribute("fontWeight")) {
			// Only set if explicitly given

			styleMap.put("font-weight", getAttribute("fontWeight"));
		}
		if (hasAttribute("fontStyle")) {
			// Only set if explicitly given

			styleMap.put("font-style", getAttribute("fontStyle"));
		}
		if (hasAttribute("textDecoration")) {
			// Only set if explicitly given

			styleMap.put("text-decoration", getAttribute("textDecoration"));
		}
		return styleMap;
	}

	/**
	 * Returns the computed style attributes for controls that are part of a subtable view.
	 *
	 * @return A mapping of the CSS attributes to be set and their values.
	 */
	protected Map<String, String> getSVStyleMap() {
		Map<String, String> styleMap = new HashMap<String, String>();
		// Subtable cells get no position or size and take their visibility from the enclosing row.
		styleMap.put("visibility", "inherit");
		if (hasAttribute("foreColor")) {
			styleMap.put("color", getAttribute("foreColor"));
		}
		if (hasAttribute("backColor")) {
			styleMap.put("background-color", getAttribute("backColor"));
		}
		styleMap.put("font-family", getAttribute("fontFamily"));
		styleMap.put("font-size", getAttribute("fontSize") + "px");
		if (hasAttribute("fontWeight")) {
			// Only set if explicitly given

			styleMap.put("font-weight", getAttribute("fontWeight"));
		}
		return styleMap;
	}

	/**
	 * Returns a computed style string from the mapped attributes to be used in style-attributes.
	 *
	 * @param styleMap
	 *            as returned by {@link #getStyleMap()} or {@link #getSVStyleMap()}.
	 * @return The style string.
	 */
	protected static String toStyleString(Map<String, String> styleMap) {
		StringBuilder style = new StringBuilder();
		// HashMap order is unspecified, so declarations may come in any order, e.g. "color: red;
		// font-size: 12px; ".
		for (Map.Entry<String, String> entry : styleMap.entrySet()) {
			style.append(entry.getKey());
			style.append(": ");
			style.append(entry.getValue());
			style.append("; ");
		}
		return style.toString();
	}

	/**
	 * Returns the computed style string as to be used in style attributes, based on
	 * {@link #getStyleMap()} or {@link #getSVStyleMap()} depending on whether this control is part
	 * of a subtable view.
	 *
	 * @return A string containing the CSS attributes to be set and their values.
	 */
	protected String getStyle() {
		Map<String, String> styleMap = isSubtableViewElement() ? getSVStyleMap() : getStyleMap();
		return toStyleString(styleMap);
	}

	/**
	 * The content of an control element is aligned according to its alignment attribute.
	 *
	 * @return the alignment value
	 */
	protected String getAlignment() {
		String alignment = "";

		// Possible index/value pairs
		// ---------------------------------------
		// 0  left
		// 1  center
		// 2  right

		if (getAttribute("alignment").equals("2")) {
			alignment = "right";
		} else {
			if (getAttribute("alignment").equals("1")) {
				alignment = "center";
			} else {
				// 0 is default case
				alignment = "left";
			}
		}
		return alignment;
	}

	/**
	 * Get the vertical alignment for subtable views
	 *
	 * @return the vertical alignment value
	 */
	protected String getSubtableValign() {
		String valign;

		// Possible index/value pairs
		// ---------------------------------------
		// 0  top
		// 1  middle
		// 2  bottom

		if (getAttribute("sub-valign").equals("2")) {
			valign = "bottom";
		} else {
			if (getAttribute("sub-valign").equals("1")) {
				valign = "middle";
			} else {
				// 0 is default case
				valign = "top";
			}
		}
		return valign;
	}

	@Override
	public String getValue() {
		// Always read value of control directly from posted values if a user action has triggered it

		DataManager dm = getRuntimeContext().getDataManager();
		String value;
		// Action 1 reads the initial input; any other action reads the posted value unless the
		// form is view-only and nothing was posted under this name.
		if ((getRuntimeContext().getAction() != 1)
				&& (!getRuntimeContext().isViewOnly() || dm.getPostedValues().containsKey(getName()))) {
			value = dm.getPostedValue(getName());
		} else {
			value = dm.getInitialInputValue(getName());
			// An empty initial input falls back to the preselection attribute.
			if (value.length() == 0) {
				value = getDefaultValue();
			}
		}
		return value;
	}

	@Override
	public String getClassName() {
		String type = getAttributes().containsKey("type") ? getAttribute("type").toLowerCase() : "default";
		// For example, type "TextBox" gives "textbox", or "svTextbox" in a subtable; with no type
		// the result is "default" or "svDefault".
		return isSubtableViewElement() ? "sv" + type.substring(0, 1).toUpperCase() + type.substring(1) : type;
	}

	/**
	 * Escapes a string such that it is safe to include in HTML (= replaces all occurrences of "&",
	 * "'", "\"", "<", ">").
	 *
	 * @param string
	 *            The string with possibly HTML-unsafe characters (e.g., HTML code).
	 * @return The string with the not-HTML allowed characters replaced by other characters.
	 */
	protected static String escape(String string) {
		// "&" is replaced first so the entities added afterwards are not escaped again.
		return string.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Replaces all occurrences of line breaks by &lt;br /&gt;.
	 *
	 * @param string
	 *            The string containing line breaks.
	 * @return The string with the line breaks replaced by HTML &lt;br /&gt; tags.
	 */
	protected static String breakNewlines(String string) {
		// "\r\n" is replaced before "\n"; the other order would leave a stray "\r" before each <br
		// />.
		return string.replace("\r\n", "<br />").replace("\n", "<br />");
	}

}
