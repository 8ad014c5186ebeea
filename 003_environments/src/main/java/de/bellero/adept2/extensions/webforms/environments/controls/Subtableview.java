/*
 * Renders a table whose columns are the dependent controls, ordered by each control's number
 * attribute, as one hidden template row 0 followed by data rows 1 through rowCount. On the action
 * the code treats as GET, the row count comes from the query mapped to this control, or else from
 * the rows attribute. On any other action it comes from the posted name_count field, which draw
 * writes back as a hidden input so the next request can read it. Every cell reuses the same
 * Control object, renaming it per row just before it is drawn.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.WebFormComponent;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnection;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;

import java.util.HashMap;
import java.util.Map;

public class Subtableview extends Control {



	/**
	 * Keyed by the parsed number attribute; the drawing loops look up keys 0 to size-1, so numbers
	 * are expected to run contiguously from 0, and a duplicate number replaces the earlier
	 * control.
	 */
	private Map<Integer, Control> dependentControls = new HashMap<>();
	private int rowCount = 0;
	
	public void addDependentControl(Control control) {
		// Integer.parseInt throws NumberFormatException when the number attribute is not an
		// integer.
		dependentControls.put(Integer.parseInt(control.getAttribute("number")), control);
	}
	
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	
	public int getRowCount() {
		return rowCount;
	}
	
	@Override
	public void draw(StringBuilder sb) {
		// determine number of rows depending upon request method
		DataManager dm = getRuntimeContext().getDataManager();
		
		if(getRuntimeContext().getAction() == 1) {
			
			// GET - use query or number of rows specified in XML file
			DBConnection.Query query = dm.getQueryMappedToControl(getName());
			// A mapped query always wins; the rows attribute is used only while the count is still
			// 0, so a count already set through setRowCount is kept.
			if(query != null)
				setRowCount(query.getQueryResult().getRowCount());
			else if(getRowCount() == 0 && !getAttribute("rows").equals(""))
				setRowCount(Integer.parseInt(getAttribute("rows")));
		} else {
			// POST - check how many rows were posted to the server
			String rowElement = this.getName() + "_count";
			// This local shadows the rowCount field; it holds the raw posted text.
			String rowCount = dm.getPostedValue(rowElement);
			
			// A missing or empty posted count yields zero data rows, while non-numeric text throws
			// NumberFormatException.
			if(rowCount == null || rowCount.length() == 0)
				setRowCount(0);
			else
				setRowCount(Integer.parseInt(rowCount));
		}
		
		sb.append("<div id='").append(getName()).append("'");
		sb.append(" class=\"control subtable");
		if(isReadOnly())
			sb.append(" subReadOnly");
		if(isDisabled())
			sb.append(" subDisabled");
		sb.append("\"");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(" onrowadd='").append(getScript("rowadd")).append("'");
		sb.append(" onrowremove='").append(getScript("rowdelete")).append("'");
		sb.append(">");
		sb.append("<table class='table' border=\"1\" cellspacing=\"0\">");
		drawTableContent(sb);
		sb.append("</table></div>");
		// Carries the row count under name_count, the same key read back on a non-GET request, so
		// a table of 3 rows posts value '3'.
		sb.append("<input type='hidden' class='ignore' name='").append(getName()).append("_count' id='").append(getName()).append("_count' value='").append(getRowCount()).append("' />");
	}
	
	@Override
	protected Map<String, String> getStyleMap() {
		Map<String, String> styleMap = new HashMap<>();
		styleMap.put("position", "absolute");
		styleMap.put("width", getAttribute("width") + "px");
		styleMap.put("height", getAttribute("height") + "px");
		styleMap.put("top", getAttribute("top") + "px");
		styleMap.put("left", getAttribute("left") + "px");
		styleMap.put("z-index", getAttribute("zorder"));
		styleMap.put("visibility", getAttribute("hidden"));
		styleMap.put("font-family", getAttribute("fontFamily"));
		styleMap.put("font-size", getAttribute("fontSize") + "px");
		styleMap.put("overflow", "auto");
		return styleMap;
	}

	@Override
	protected Map<String, String> getSVStyleMap() {
		// Controls inside a subtable take their style from this method, and a subtable view
		// refuses to be one of them.
		throw new RuntimeException("SubtableView cannot be placed within another SubtableView.");
	}
	
	private void drawTableContent(StringBuilder tableContent) {
		// Boolean.parseBoolean treats anything other than "true", ignoring case, as false, so a
		// missing or misspelled attribute hides the add and remove buttons.
		final boolean addRemove = Boolean.parseBoolean(getAttribute("addremove"));
		final boolean readOnly = isReadOnly();
		
		tableContent.append("<thead><tr>");
		
		// generate cells for column names
		for(int i = 0; i < dependentControls.size(); ++i) {
			tableContent.append(drawTableHeaderCell(dependentControls.get(i)));
		}
		if(addRemove) {			
			tableContent.append("<th style=\"text-align: center;");
			// The add-button header cell is hidden rather than omitted, so every row keeps the
			// same number of cells.
			if( isReadOnly() || isDisabled() ) tableContent.append( " display: none;") ;
			tableContent.append("\">" );
			
			drawAddButton(tableContent);
			tableContent.append("</th>");
		}
		
		tableContent.append("</tr>");
		tableContent.append("</thead>");
		if(addRemove) {
			if(isReadOnly() || isDisabled()) {
				tableContent.append("<tfoot style=\"display: none\">");
			}
			else {
				tableContent.append("<tfoot>");
			}
			// The footer cell spans all dependent columns, leaving the last column for the add
			// button, matching the button column in the body.
			tableContent.append("<tr><td colspan='").append(dependentControls.size()).append("' align='right' style='font-size:12px'>");
			tableContent.append("Number of new Rows: <input type='text' size='2' ");
			tableContent.append("id='number_of_new_entries' name='number_of_new_entries' value=''/></td>");
			
			tableContent.append("<td cname='rowCounter' style=\"text-align: center; width: 0px;\">" );
			drawAddButton(tableContent);
			tableContent.append("</td>");
			tableContent.append("</tr>");
			tableContent.append("</tfoot>");
		}
		
		tableContent.append("<tbody>");
		// first row is hidden for adding additional rows dynamically
		tableContent.append("<tr id='row_" + this.getName() + "_0' style='display:none'>");
			
		// generate dependent controls in the table cells
		for(int j = 0; j < dependentControls.size(); ++j)
			tableContent.append(drawTableCell(dependentControls.get(j), 0, readOnly));
		if(addRemove) {
			tableContent.append("<td cname='rowCounter' style=\"text-align: center; width: 0px;");
			if( isReadOnly() || isDisabled() ) tableContent.append( " display: none;") ; 
			tableContent.append("\">");
			// Row 0 also gets a remove button, so a row copied from the template has one too.
			drawRemoveButton(tableContent, 0);
			tableContent.append("</td>");
		}
		tableContent.append("</tr>");
		
		// generate subtable rows (if available)
		for(int i = 1; i <= rowCount; ++i) {
			tableContent.append("<tr id='row_" + this.getName() + "_" + i + "'>");
			
			// generate dependent controls
			for(int j = 0; j < dependentControls.size(); ++j)
				tableContent.append(drawTableCell(dependentControls.get(j), i, readOnly));
			
			if(addRemove) {
				tableContent.append("<td cname='rowCounter' style=\"text-align: center;");
				if( isReadOnly() || isDisabled() ) tableContent.append( " display: none;") ;
				tableContent.append("\">");
				drawRemoveButton(tableContent, i);
				tableContent.append("</td>");
			}
			tableContent.append("</tr>");
		}
		tableContent.append("</tbody>");
	}
	
	private void drawAddButton(StringBuilder sb) {
		sb.append("<input type=\"image\" class=\"subtableResizeButton\"");
		sb.append(" src=\"").append(getRuntimeContext().getResourceLink("img/plus.png", false)).append("\"");
		// Adding is left entirely to the client function, which receives only this subtable's
		// name.
		sb.append(" onclick='__addSubtableRow(\"").append(getName()).append("\"); return false;'");
		sb.append(">");
	}
	
	private void drawRemoveButton(StringBuilder sb, int i) {
		sb.append("<input type=\"image\" class=\"subtableResizeButton\"");
		sb.append(" src=\"").append(getRuntimeContext().getResourceLink("img/minus.png", false)).append("\"");
		sb.append(" row=\"").append(i).append("\"");
		sb.append(" id=\"").append(getName()).append("_rowCounter_").append(i).append("\"");
		// The handler reads the row index from the button's row attribute when clicked rather than
		// having the number fixed in the script.
		sb.append(" onclick='__removeSubtableRow(\"").append(getName()).append("\",parseInt(this.getAttribute(\"row\"))); return false;'");
		sb.append(">");
	}
	
	private String drawTableHeaderCell(Control control) {
		// Width comes from the control's own width attribute; a width of 0 hides the column but
		// still writes width 0px.
		final int colWidth = Integer.parseInt(control.getAttribute("width"));

		StringBuilder sb = new StringBuilder();
		sb.append("<th align='center' style='color:").append(control.getAttribute("foreColor")).append(";");
		sb.append(" font-family: ").append(control.getAttribute("fontFamily")).append(";");
		sb.append(" font-size: ").append(control.getAttribute("fontSize")).append("px;");
		if(colWidth == 0)
			sb.append(" display: none;");
		sb.append(" width: ").append(colWidth).append("px;");
		sb.append("'>");
		String caption = control.getAttribute("caption");
		// An empty caption becomes a non-breaking space.
		caption = caption.length() > 0 ? caption : "&nbsp;";
		sb.append(caption);
		sb.append("</th>");
		
		return sb.toString();
	}

	private String drawTableCell(Control control, int row, boolean readOnly) {
		final int colWidth = Integer.parseInt(control.getAttribute("width"));
		
		// For subtable items, originalName qty and row 3, this gives items:qty:3, and items:qty
		// without the row.
		final String nameWithRow = this.getName() + ":" + control.getAttribute("originalName") + ":" + row;
		final String nameWithoutRow = this.getName() + ":" + control.getAttribute("originalName");
		// These attribute changes stay on the shared control, so they must come before draw, and
		// readonly or disabled, once set, remain set for every later cell of that control.
		control.setAttribute("name", nameWithRow);
		if( isReadOnly() ) control.setAttribute("readonly", "true");
		if( isDisabled() ) control.setAttribute("disabled", "true");
		control.setRow(row);
		
		
		// preselection of a subtableview row (i.e. complete row)
		DataManager dm = getRuntimeContext().getDataManager();
		// On GET, a value registered under the row-less name preselects the whole column: with
		// items:qty set to 5 and items:qty:2 absent, row 2 receives 5.
		if((getRuntimeContext().getAction() == 1) && !dm.getInitialInputValues().containsKey(nameWithRow) && dm.getInitialInputValues().containsKey(nameWithoutRow)) {
			String preselectionValue = dm.getInitialInputValue(nameWithoutRow);
			dm.addInitialInputValue(nameWithRow, preselectionValue);
		}
		// -- END preselection --
		
		final StringBuilder sb = new StringBuilder(WebFormComponent.AVERAGE_CONTROL_SIZE);
		sb.append("<td class=\"subtableCell\" align='left' cname='").append(control.getAttribute("originalName")).append("' style='width: ").append(colWidth);
		
		// file controls get the column width set explicitly
		if(control instanceof File) {
			// The width attribute is rewritten as the parsed integer, so a File control sizes
			// itself to the column.
			control.setAttribute("width", Integer.toString(colWidth));
		}
		
		if (colWidth == 0)	// hidden columns
			sb.append("; display: none");
		sb.append("; vertical-align: ").append(control.getSubtableValign()).append("'>");
			
		// comboboxes in read-only mode are drawn as text plus a hidden input carrying the value
		if(readOnly && control instanceof Combobox) {
			String value = control.getValue();
			String label = ((Combobox)control).getLabelForValue(value);
			if("".equals(value) || label == null)
				label = "-";
			
			sb.append("<div class='svCombobox readOnly' style='visibility:");
			sb.append(control.getAttribute("hidden"));
			sb.append(";color:").append(control.getAttribute("foreColor"));
			sb.append(";background-color:").append(control.getAttribute("backColor"));
			sb.append(";font-family:").append(control.getAttribute("fontFamily"));
			sb.append(";font-size:").append(control.getAttribute("fontSize"));
			sb.append("px;font-weight:").append(control.getAttribute("fontWeight"));
			sb.append(";text-align:left;' groupbox='").append(control.getAttribute("groupbox")).append("'>").append(escape(label)).append("</div>");
			sb.append("<input type='hidden'");
			sb.append(" name='").append(control.getName()).append("' id='").append(control.getName());
			sb.append("' value='").append(escape(value)).append("' />");
		} else {
			// Every other control type, including comboboxes when the subtable is editable,
			// renders its own markup into the cell buffer.
			control.draw(sb);
		}
			
		sb.append("</td>");
		
		return sb.toString();
	}
}
