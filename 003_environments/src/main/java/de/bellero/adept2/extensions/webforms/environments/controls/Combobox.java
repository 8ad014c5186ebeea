package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Child class of the control class to draw DX-ComboBoxes.
 *
 */
public class Combobox extends Control {

	/**
	 * Starts empty, so a static combo box without set content draws only the empty option.
	 */
	private Entries comboBoxContent = new Entries(0);

	/**
	 * Constructor.
	 */
	public Combobox() {
		super();
	}

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<select");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='").append(getClassName());
		if (isReadOnly()) {
			sb.append(" readOnly");
		}
		if (isDisabled()) {
			sb.append(" disabled");
		}
		sb.append("'");
		if (isReadOnly()) {
			sb.append(" readonly");
		}
		if (isDisabled()) {
			sb.append(" disabled");
		}
		sb.append(" style='").append(getStyle()).append("'");

		String width = getAttribute("width") + "px";
		// In Internet Explorer a fixed-width select cuts off long options: on open a hidden clone
		// measures the natural width and the select switches to auto width if that is wider. The
		// open flag stops this from repeating while the list is open.
		sb.append(" onmousedown='if(navigator.appName==\"Microsoft Internet Explorer\"){"
				+ "if (this.open) return; this.open = true; "
				+ "var width = $(this).getWidth(); "
				+ "var clone = $(Element.clone(this, true)); "
				+ "clone.hide(); "
				+ "clone.style.width = \"auto\"; "
				+ "$(this).insert({after: clone}); "
				+ "var autoWidth = clone.getWidth(); "
				+ "if (autoWidth > width) {this.style.width = \"auto\";}; Element.remove(clone); }'");
		sb.append(" onclick='").append(getScript("onclick")).append("'");
		// Validation always runs before the configured onchange script.
		sb.append(" onchange='").append(getValidationCall()).append(getScript("onchange")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		// Resets the flag and restores the configured width, e.g. width attribute 120 gives
		// "120px".
		sb.append(" onblur='if(navigator.appName==\"Microsoft Internet Explorer\"){this.open = false; this.style.width=\"")
				.append(width).append("\"};").append(getScript("onblur")).append("'");
		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		sb.append(" datatype='").append(getAttribute("datatype")).append("'");
		sb.append(" required='").append(getAttribute("required")).append("'");
		sb.append(">");

		drawOptions(sb, getValue(), getComboBoxContent());

		sb.append("</select>");
	}

	/**
	 * Add the content of comboBox.
	 *
	 * @param comboBoxContent
	 *            entries for this combo box.
	 */
	public void setComboBoxContent(Entries comboBoxContent) {
		this.comboBoxContent = comboBoxContent;
	}

	/**
	 * Returns the mapping of labels (visible strings) and values (keys) for this combo box.
	 *
	 * @return A mapping of labels and values.
	 */
	public Entries getComboBoxContent() {
		// The "database" fill mode (any case) ignores content set through setComboBoxContent and
		// loads entries for this subtable view and row.
		if (getAttribute("fillmode").equalsIgnoreCase("database")) {
			// Fill mode "database": load values from querymapping at runtime

			return getRuntimeContext().getDataManager().getComboBoxEntries(getAttribute("originalName"), getSubtableView(), getRow());
		} else {
			return comboBoxContent;
		}
	}

	/**
	 * Draw the contents of the combo box.
	 */
	public static void drawOptions(StringBuilder sb, String selectedValue, Entries comboBoxContent) {
		// Draw empty option first (selected only if the value is empty)

		String emptyOption = selectedValue.equals("") ? " selected " : "";
		String cssClassEmpty = "class='o2' ";
		sb.append("<option ").append(cssClassEmpty).append(emptyOption).append("value=''>-</option>\n");

		// Options alternate classes o1, o2, o1 ..., and the empty option also uses o2.
		boolean cc = true;
		for (int i = 0; i < comboBoxContent.getCount(); i++) {
			String value = comboBoxContent.getValue(i);
			String label = comboBoxContent.getLabel(i);
			// If values repeat, every matching option is marked selected.
			String selected = selectedValue.equals(value) ? " selected " : "";
			String cssNo = cc ? "1" : "2";
			String cssClass = "class='o" + cssNo + "' ";
			sb.append("<option ").append(cssClass).append(selected)
					.append("value='").append(escape(value)).append("'>")
					.append(escape(label)).append("</option>\n");
			cc = !cc; // Switch value
		}
	}

	/**
	 * Retrieves the label corresponding to the given value of this combo box.
	 *
	 * @param value
	 *            The value to look up.
	 * @return The label for the value or null if the value is not found.
	 */
	public String getLabelForValue(String value) {
		return getComboBoxContent().labelFor(value);
	}

	/**
	 * Used to map a database value to a label that appears in the combo box.
	 */
	public static class Entries {

		/**
		 * Labels and values are parallel lists where index i in both is one entry; only addEntry
		 * keeps them in step.
		 */
		private List<String> labels;
		private List<String> values;

		/**
		 * Create an empty list of combo box entries.
		 */
		public Entries() {
			labels = new ArrayList<String>();
			values = new ArrayList<String>();
		}

		/**
		 * size is only the initial capacity; the lists start empty.
		 */
		public Entries(int size) {
			labels = new ArrayList<String>(size);
			values = new ArrayList<String>(size);
		}

		/**
		 * Add a new entry for this combo box.
		 *
		 * @param value
		 *            value to be set in the database if the user chooses this entry.
		 * @param label
		 *            name of this entry in the combo box.
		 */
		public void addEntry(String value, String label) {
			// Nulls are rejected, so indexOf and drawOptions can call equals without null checks.
			if ((null == label) || (null == value)) {
				throw new IllegalArgumentException();
			}
			labels.add(label);
			values.add(value);
		}

		/**
		 * Returns the number of entries in this combo box.
		 *
		 * @return The number of entries.
		 */
		public int getCount() {
			return labels.size();
		}

		/**
		 * Returns the label of an entry in the combo box.
		 *
		 * @param i
		 *            The index of the entry as used when adding it.
		 * @return The label of the entry.
		 */
		public String getLabel(int i) {
			return labels.get(i);
		}

		/**
		 * Returns the value of an entry in the combo box.
		 *
		 * @param i
		 *            The index of the entry as used when adding it.
		 * @return The value of the entry.
		 */
		public String getValue(int i) {
			return values.get(i);
		}

		/**
		 * Returns the zero-based index of the value in the entries.
		 *
		 * @param value
		 *            The value to look up.
		 * @return 0 for the first item up to getCount()-1 if the value is found, -1 otherwise.
		 */
		public int indexOf(String value) {
			// When values repeat, the first match wins.
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i).equals(value)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns the label for the given value or null if the value is not found.
		 *
		 * @param value
		 *            The value to look up.
		 * @return The label or null.
		 */
		public String labelFor(String value) {
			int index = indexOf(value);
			if (index == -1) {
				return null;
			}
			return labels.get(index);
		}
	}

}
