package de.bellero.adept2.extensions.webforms.environments.reload;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox;

import java.util.Map;

/**
 * Implements all methods that are required for a dynamical reload of GUI elements.
 */
public class ReloadManager {
	
	/**
	 * Reads "elementName" and "elementType" from the reply and returns the refreshed content for
	 * that control. Textboxes get the query result text, comboboxes get option markup, and any
	 * other type gets an empty string.
	 */
	public static String reloadDataElement(Map<String,String> reply, RuntimeContext rc) {
		int row;
		String elementName = reply.get("elementName");
		String subtableView = rc.getControlManager().getSubtableViewForControl(elementName);
		
		if (subtableView != null) {
			// element name has the form "<subtableView>:<fieldName>:<row>"
			String temp = elementName.substring(subtableView.length() + 1);
			// The last colon splits off the row, so the field name may itself contain colons. For
			// example, "tbl:price:3" with view "tbl" gives field "price" and row 3. A suffix that
			// is not a number makes parseInt throw.
			int dp = temp.lastIndexOf(":");
			row = Integer.parseInt(temp.substring(dp + 1));
			elementName = temp.substring(0,dp);
		}
		else {
			// Controls outside a subtable use row 0.
			row = 0;
		}
		
		
		rc.getLogger().info("Reload: Subtable=" + subtableView +
				", fieldName=" + elementName +
				", row=" + row);
		// update data inside UDTValues
		rc.getDataManager().getQueryMappedToControl(elementName).execute(reply, subtableView, row);

		
		String returnValue = "";
		// create reply to client
		String elementType = reply.get("elementType");
		if (elementType.equals("textbox")) {
			returnValue = rc.getDataManager().getQueryResultForTextbox(elementName, subtableView, row);			
		}
		else if (elementType.equals("combobox")) {
			Combobox.Entries comboBoxContent = rc.getDataManager().getComboBoxEntries(elementName, subtableView, row);
			StringBuilder sb = new StringBuilder();
			Combobox.drawOptions(sb, "", comboBoxContent);
			returnValue = sb.toString();
		}
		
		// TODO: support for other input UI elements
		if (returnValue == null) {
			returnValue = "";
		}
		return returnValue;
	}
}
