/*
 * Turns XML Control elements of a form into control objects and keeps them in an insertion-ordered
 * registry keyed by a derived name. buildControl first merges the element's attributes with
 * localisations for the form locale. It then creates the control by reflection in createControl,
 * recurses into subtables, and normalises flags, geometry and design into control attributes.
 * Along the way it registers initial values, data sources, data destinations, date formats and
 * scripts with the managers reached through the RuntimeContext. initControlDataTypes reads the
 * mappings that buildControl registered, so it belongs after all controls are built; the lookup
 * methods then serve the finished registry.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.IControl;
import de.bellero.adept2.extensions.webforms.environments.controls.Subtableview;
import de.bellero.adept2.extensions.webforms.environments.udts.Container;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ControlManager
{
	/**
	 * Keys are the derived names: the plain name, "subtable:column" inside a subtable, with "_n"
	 * appended for radio buttons; the LinkedHashMap keeps build order.
	 */
	private Map<String, Control> controls;
	/**
	 * Per radio group (the name before the "_n" suffix) the last index handed out.
	 */
	private Map<String, Integer> radioButtonCount;
	/**
	 * Original names of subtable controls in build order; getSubtableViewForControl scans them in
	 * this order.
	 */
	private List<String> subtableViews;
	private final RuntimeContext rc;

	public ControlManager(RuntimeContext rc)
	{
		this.rc = rc;
		controls = new LinkedHashMap<>();
		radioButtonCount = new HashMap<>();
		subtableViews = new ArrayList<>();
	}

	/**
	 * subform may be null, in which case the control only enters this registry; subtableView is
	 * non-null only for controls nested in a subtable.
	 */
	public void buildControl(Element controlElement, Subform subform, Subtableview subtableView)
	{
		Map<String, String> controlAttributes = new HashMap<>();

		XMLTools.copyAttributesToMap(controlElement, controlAttributes);
		String elementType = controlAttributes.get("type");
		if (rc.getFormLocale() != null)
		{
			Map<String, String> localisations = XMLTools.getLocalisations(controlElement, rc.getFormLocale());
			// For textboxes a localised "text" is moved to "value" so it becomes the preselection;
			// localisations are added last and so override the XML attributes.
			if (elementType.equalsIgnoreCase("textbox") && localisations.containsKey("text"))
			{
				localisations.put("value", localisations.remove("text"));
			}
			controlAttributes.putAll(localisations);
		}

		// Original Name des Controls.
		// Bei Subtables doppelt (innerhalb der Tables
		// unterschiedlich)
		String elementName = controlAttributes.get("name");

		// Wert für die Preselection
		String elementValue;

		// Label-Values sind in dem Text-Feld gespeichert
		if (elementType.equalsIgnoreCase("label")) {
			elementValue = controlAttributes.get("text");
		} else {
			elementValue = controlAttributes.get("value");
		}

		// Missing values become "" so the later length check and variable replacement always get a
		// string.
		elementValue = (elementValue == null) ? "" : elementValue;

		IControl controlObject = createControl(elementType);

		// originalName and preselection are set after the bulk copy, so they override XML
		// attributes of the same name.
		controlObject.setAttributes(controlAttributes);
		controlObject.setAttribute("originalName", elementName);
		controlObject.setAttribute("preselection", elementValue);

		String realElementName;
		if (subtableView != null)
		{
			// Subtable-Elements: name (und Key von ControlMap) ist:
			// "subtablename:spaltenname"
			controlObject.setSubtableViewElement(true);
			controlObject.setSubtableView(subtableView.getName());
			subtableView.addDependentControl((Control) controlObject);
			// Example: subtable "orders" with column "qty" gives the key "orders:qty", so equal
			// column names in different subtables do not collide.
			realElementName = subtableView.getName() + ":" + elementName;

			// Merke das Mapping Spaltenname -> DB-Spaltenname
			String dbcolumn = controlObject.getAttribute("databasecolumn");
			if (dbcolumn != null && dbcolumn.length() > 0)
			{
				rc.getDataManager().addControlColumnMapping(realElementName, dbcolumn);
			}
		} else {
			realElementName = elementName;
		}

		// getElementsByTagName searches the whole subtree, so every nested Control is built with
		// this control as its subtable and no subform. Because the subtable itself is stored only
		// at the end of this method, its columns enter the registry before it.
		if(elementType.equalsIgnoreCase("subtableview") || elementType.equalsIgnoreCase("subtable"))
		{
			subtableViews.add(elementName);

			NodeList subtableControls = controlElement.getElementsByTagName("Control");
			for(int i=0;i<subtableControls.getLength();i++)
			{
				Element subtableControl = (Element)subtableControls.item(i);
				buildControl(subtableControl, null, (Subtableview)controlObject);
			}
		}

		// Date
		if (elementType.equalsIgnoreCase("date")) {
			// Date controls keep their preselection unreplaced; the trimmed formats are written
			// back and handed to the date manager under the original name.
			String dateFormat = controlObject.getAttribute("dateformat").trim();
			String timeFormat = controlObject.getAttribute("timeformat").trim();
			controlObject.setAttribute("dateformat", dateFormat);
			controlObject.setAttribute("timeformat", timeFormat);
			Boolean calendar = Boolean.valueOf(controlObject.getAttribute("calendar"));
			rc.getDateManager().setDateFormat(elementName, dateFormat, timeFormat, calendar);

		} else {
			// Preselection
			elementValue = new VariableReplacer(rc).replaceVariables(elementValue);
			controlObject.setAttribute("preselection", elementValue);
		}

		// Initialwerte setzen
		// ToDo: Dies auch für Bilder erlauben?
		if (elementValue.length() > 0 && !elementType.equalsIgnoreCase("radiobutton") && !elementType.equalsIgnoreCase("checkbox"))
		{
			rc.getDataManager().addInitialInputValue(realElementName, elementValue);
		}

		// Readonly
		String readonly = Boolean.parseBoolean(controlObject.getAttribute("readonly")) ? "readonly" : "";
		controlObject.setAttribute("readonly", readonly);
		// Disable
		String disabled = Boolean.parseBoolean(controlObject.getAttribute("disabled")) ? "disabled" : "";
		controlObject.setAttribute("disabled", disabled);
		// Hide
		String hidden = Boolean.parseBoolean(controlObject.getAttribute("hidden")) ? "hidden" : "visible";
		controlObject.setAttribute("hidden", hidden);

		// Geometry
		Element geometry = XMLTools.getChildElementByTagName(controlElement,
				"Geometry");
		copyGeometryAttributes(geometry, controlObject);

		// Design
		Element design = XMLTools.getChildElementByTagName(controlElement,
				"Design");
		copyDesignAttributes(design, controlObject);

		// ProcessData
		Element processdata = XMLTools.getChildElementByTagName(controlElement,
				"ProcessData");
		String dataSource;
		String dataDestination;

		if (processdata != null)
		{
			// When ProcessData is present, both DataSource and DataDestination children are read;
			// blank variable names are treated as no binding.
			dataSource = XMLTools.getChildElementByTagName(processdata, "DataSource").getAttribute("variable");
			dataDestination = XMLTools.getChildElementByTagName(processdata, "DataDestination").getAttribute("variable");
			if (dataSource.trim().length() == 0) {
				dataSource = null;
			}
			if (dataDestination.trim().length() == 0) {
				dataDestination = null;
			}
		} else {
			dataSource = null;
			dataDestination = null;
		}

		// Eventuelle DataSource eintragen
		if (dataSource != null) {
			// The data source is registered under the original name together with the subtable,
			// not under the derived key.
			rc.getDataManager().addDataSource(dataSource, elementName, subtableView);
		}
		// Eventuelles Outputparameter eintragen
		if (dataDestination != null) {
			rc.getDataManager().addDataDestinationMapping(dataDestination, elementName);
		}

		// required/optional
		// UDT-Felder und Controls ohne DataDestination richten sich nach dem
		// Optional-Haken, sonst nach dem Outputparameter
		boolean isRequired;
		// A "|" marks a UDT field ("parameter|field"); those and unbound controls use the
		// control's own optional flag, plain output parameters ask the output parameter manager.
		// Example: optional="true" and no destination gives required "false".
		if (dataDestination != null) {
			if (dataDestination.contains("|")) {
				isRequired = !Boolean.parseBoolean(controlObject.getAttribute("optional"));
			} else {
				isRequired = !rc.getOutputParameterManager().isOptional(dataDestination);
			}
		} else {
			isRequired = !Boolean.parseBoolean(controlObject.getAttribute("optional"));
		}
		controlObject.setAttribute("required", Boolean.toString(isRequired));

		// ComboBox StaticItems
		if (elementType.equalsIgnoreCase("combobox")
				&& controlObject.getAttribute("fillmode").equalsIgnoreCase("static"))
		{
			Element staticItems = XMLTools.getChildElementByTagName(controlElement, "StaticItems");
			NodeList items = staticItems.getElementsByTagName("Item");

			// Items keep document order; a repeated key keeps its first position but takes the
			// later label. Localised entries then replace labels of existing keys and append new
			// keys at the end.
			Map<String, String> values = new LinkedHashMap<>();
			copyComboBoxValues(items, values);
			Map<String, String> localisedMap = XMLTools.getLocalisedMap(controlElement, rc.getFormLocale(), "StaticItems");
			values.putAll(localisedMap);

			Combobox.Entries comboBoxContent = new Combobox.Entries();
			for (Map.Entry<String, String> entry : values.entrySet()) {
				comboBoxContent.addEntry(entry.getKey(), entry.getValue());
			}
			((Combobox) controlObject).setComboBoxContent(comboBoxContent);
		}

		// Radio Button ID (indizierter Name)
		if (elementType.equalsIgnoreCase("radiobutton")) {
			// Each button in a group gets the next index: three buttons named "color" become
			// color_0, color_1, color_2, and the map ends up holding 2.
			int radioCount = 0;
			if (radioButtonCount.containsKey(realElementName)) {
				radioCount = radioButtonCount.get(realElementName)+1;
				radioButtonCount.put(realElementName, radioCount);
			} else {
				radioButtonCount.put(realElementName, 0);
			}
			realElementName += "_" + radioCount;
			controlObject.setAttribute("radio_id", realElementName);
		}

		// Scripts
		Element scriptsElement = XMLTools.getChildElementByTagName(controlElement, "Scripts");
		// Scripts are registered under the final key, including any radio suffix.
		rc.getScriptManager().addControlScript(realElementName, scriptsElement);

		// Control zur Formula
		if (!controls.containsKey(realElementName)) {
			controls.put(realElementName, (Control) controlObject);
			if (subform != null) {
				subform.addControl(realElementName, (Control) controlObject);
			}
		}
	}


	/**
	 * Each control's type is taken from its destination first, then its source, and "STRING" is
	 * the fallback. The result is written back as the enum name, replacing any XML "datatype".
	 */
	public void initControlDataTypes() {
		// Jedem Control seinen Datentyp geben
		for (Control control : controls.values()) {
			String dataSource = rc.getDataManager().getInputParameterOfControl(control.getName());
			String dataDestination = rc.getDataManager().getOutputParameterOfControl(control.getName());
			ProcessConstants.AdeptDataType dataType = null;

			// Datentyp zuerst ueber die DataDestination bestimmen
			if (dataDestination != null) {
				// UDT
				if (dataDestination.contains("|")) {
					// The limit of 2 splits only at the first "|": "person|address|street" gives
					// parameter "person" and field "address|street".
					String parameterName = dataDestination.split("\\|", 2)[0];
					String fieldName = dataDestination.split("\\|", 2)[1];
					// Subtable columns take their type from their own "datatype" attribute:
					// "DateTime" maps to DATE, others are upper-cased and must name an
					// AdeptDataType constant, or valueOf throws.
					if (control.isSubtableViewElement()) {
						String dataTypeString = control.getAttribute("datatype");
						if (dataTypeString.equalsIgnoreCase("DateTime")) {
							dataTypeString = "DATE";
						} else {
							dataTypeString = dataTypeString.toUpperCase();
						}
						dataType = ProcessConstants.AdeptDataType.valueOf(dataTypeString);
					} else {
						Container container = rc.getUDTManager().getContainer(parameterName);
						// A missing container leaves the type unset, so the source check or the
						// STRING fallback decides.
						if (container != null) {
							dataType = container.getDataType(fieldName);
						}
					}
				}
				// Normale Variable
				else {
					dataType = rc.getOutputParameterManager().getDataType(dataDestination);
				}
			}

			// Falls ueber die DataDestination kein Datentyp ermittelt wurde:
			// Datentyp ueber die DataSource bestimmen
			if (dataType == null && dataSource != null) {
				// UDT
				if (dataSource.contains("|")) {
					String parameterName = dataSource.split("\\|", 2)[0];
					String fieldName = dataSource.split("\\|", 2)[1];
					if (control.isSubtableViewElement()) {
						String dataTypeString = control.getAttribute("datatype");
						if (dataTypeString.equalsIgnoreCase("DateTime")) {
							dataTypeString = "DATE";
						} else {
							dataTypeString = dataTypeString.toUpperCase();
						}
						dataType = ProcessConstants.AdeptDataType.valueOf(dataTypeString);
					} else {
						Container container = rc.getUDTManager().getContainer(parameterName);
						if (container != null) {
							dataType = container.getDataType(fieldName);
						}
					}
				}
				// Normale Variable
				else {
					dataType = rc.getInputParameterManager().getDataType(dataSource);
				}
			}

			// Falls wir jetzt noch keinen Datentypen haben, geben wir ihn auf String
			if (dataType == null) {
				dataType = ProcessConstants.AdeptDataType.STRING;
			}

			control.setAttribute("datatype", dataType.toString());
		}
	}


	/**
	 * An exact key wins; otherwise a radio group name resolves to its first button, e.g. "color"
	 * returns the control stored as "color_0".
	 */
	public Control getControl(String controlName)
	{
		Control control = controls.get(controlName);

		if(control == null && radioButtonCount.containsKey(controlName))
		{
			control = controls.get(controlName+"_0");
		}
		return control;
	}

	/**
	 * Returns the internal map itself, so changes made by callers change this registry.
	 */
	public Map<String, Control> getControls()
	{
		return controls;
	}

	public boolean controlExists(String id)
	{
		return controls.containsKey(id);
	}

	/**
	 * Unknown ids give false instead of a lookup failure.
	 */
	public boolean controlIsCheckbox(String id) {
		if(controls.containsKey(id))
		{
			return controls.get(id).isCheckbox();
		}
		return false;
	}

	/**
	 * Each Item's "key" attribute becomes the map key and its "value" attribute the label; DOM
	 * getAttribute yields "" for absent attributes.
	 */
	private void copyComboBoxValues(NodeList items,
			Map<String, String> values) {
		for (int j = 0; j < items.getLength(); j++) {
			Element item = (Element) items.item(j);
			String comboBoxValue = item.getAttribute("key");
			String comboBoxLabel = item.getAttribute("value");
			values.put(comboBoxValue, comboBoxLabel);
		}
	}

	/**
	 * Geometry values are copied as raw strings without any unit conversion.
	 */
	private void copyGeometryAttributes(Element geometry, IControl control) {
		control.setAttribute("top", geometry.getAttribute("top"));
		control.setAttribute("left", geometry.getAttribute("left"));
		control.setAttribute("height", geometry.getAttribute("height"));
		control.setAttribute("width", geometry.getAttribute("width"));
		control.setAttribute("zorder", geometry.getAttribute("zorder"));
	}


	/**
	 * Colors are eight hex digits with the alpha channel first. The keys are matched
	 * case-sensitively against the control's "type" attribute, so only that exact spelling finds a
	 * default.
	 */
	private static final Map<String, String> defaultBackgroundColors =  new HashMap<>();
	static
	{
		defaultBackgroundColors.put("Label", "00FFFFFF");
		defaultBackgroundColors.put("GroupBox", "00FFFFFF");
		defaultBackgroundColors.put("RadioButton", "00FFFFFF");
		defaultBackgroundColors.put("CheckBox", "00FFFFFF");
		defaultBackgroundColors.put("Link", "00FFFFFF");
		defaultBackgroundColors.put("Button", "FFDCDCDC");
	}

	private void copyDesignAttributes(Element design, IControl control) {
		// Ableitung der Color ohne Alphachannel (also die ersten beiden Stellen sind dann ignoriert)
		String foreColor = design.getAttribute("forecolor");
		// Dropping the first two characters removes the alpha channel: "FF336699" becomes
		// "#336699", while plain black "000000" sets no foreColor at all.
		foreColor = foreColor.substring(2);

		if(! foreColor.equalsIgnoreCase("000000"))
		{
			control.setAttribute("foreColor", "#" + foreColor);
		}

		// Background-Color (Alphachannel 00 wird als 'transparent' gesetzt)
		String backColor = design.getAttribute("backcolor");
		String defaultBackgroundColor = defaultBackgroundColors.get(control.getAttribute("type"));
		if(defaultBackgroundColor == null)
		{
			// ToDo: wo ist das default?
			defaultBackgroundColor = "FFFFFFFF"; 
		}

		// A backColor is only set when it differs from the type's default. Alpha "00" means
		// transparent; otherwise the alpha is dropped. Example: a Button with "FF00FF00" (default
		// "FFDCDCDC") gets "#00FF00".
		if(!backColor.equalsIgnoreCase(defaultBackgroundColor))
		{
			if(backColor.startsWith("00"))
			{
				control.setAttribute("backColor", "transparent");
			} else {
					control.setAttribute("backColor", "#" + backColor.substring(2));
			}
		}
		
		control.setAttribute("fontFamily", design.getAttribute("font-name"));

		String fontSize = design.getAttribute("font-size");
		// The font size is converted by Helper.convertToPixel before it is stored.
		fontSize = Helper.convertToPixel(fontSize);
		control.setAttribute("fontSize", fontSize);

		// Weight, style and decoration are only set when their flag is true, so an unset attribute
		// means the default rendering.
		if(Boolean.parseBoolean(design.getAttribute("font-bold"))) {
			control.setAttribute("fontWeight", "bold");
		}

		if(Boolean.parseBoolean(design.getAttribute("font-italic"))) {
			control.setAttribute("fontStyle", "italic");
		}

		if(Boolean.parseBoolean(design.getAttribute("font-underline"))) {
			control.setAttribute("textDecoration", "underline");
		}
		
	}

	/**
	 * "comboBox" becomes "Combobox", and "subtable" becomes "Subtableview".
	 */
	private IControl createControl(String elementType) {
		// Der Typ "subtable" wird auf "subtableview" abgebildet.
		elementType = ("subtable".equalsIgnoreCase(elementType))?"subtableview":elementType;
		
		// Klassennamen ableiten, um ein Control dieser Klasse zu erzeugen.
		String className = elementType.substring(0, 1).toUpperCase() + elementType.substring(1).toLowerCase();

		// Die Controls im Printmode wurden in eigene Klassen ausgelagert.
		if(rc.isInPrintMode())
		{
			if(className.equals("Image"))
			{
				className = "PrintImage";
			} else if(className.equals("Combobox"))
			{
				className = "PrintCombobox";
			}
		}
		className = "de.bellero.adept2.extensions.webforms.environments.controls."+className;

		// Nun das control erzeugen
		try {
		// The class is loaded from the controls package by name and built with its no-argument
		// constructor, then initialised with the context. Any failure, such as an unknown type, is
		// rethrown as ApplicationFailedException naming both the type and the class.
		Class<?> classDefinition = Class.forName(className);
		IControl control = (IControl)classDefinition.newInstance();
		control.init(rc);
		return control;
		} catch (Exception ex) {
			String msg = "The control type '%s' ('%s') could not be created.";
			msg = String.format(msg, elementType, className);
			throw new ApplicationFailedException(msg, "", 0L, ex);
		}
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getSubtableViews() {
		return subtableViews;
	}

	public String getSubtableViewForControl(String fieldName){
		for (String subtableView : getSubtableViews()) {
			// Prefix match against the subtable names in the order they were built. The first
			// subtable whose name followed by ":" or "_" starts the field name wins.
			if (fieldName.startsWith(subtableView + ":") || fieldName.startsWith(subtableView + "_")){
				return subtableView;
			}
		}
		// No match, for example a field outside every subtable, gives null; "orders:qty" would
		// give "orders".
		return null;
	}
}
