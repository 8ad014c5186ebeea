/*
 * Reload of a control whose content comes from a query: the page posts its entries with the
 * signal Reload, the server runs the control's query again with them and answers the new text of
 * a text box or the new options of a combo box. Needs prototype.js.
 */

/**
 * @param elementName the control to reload; in a sub-table "subtable:column", whose row is that of
 *            the control that changed
 * @param sourceId the ID of the control that changed
 * @param isSubtable "1" for a column of a sub-table, else "0"
 * @param controlType the type of the control (textbox, combobox)
 */
function reloadElement(elementName, sourceId, isSubtable, controlType) {
	var target = elementName;
	if (isSubtable == '1') {
		target = elementName + sourceId.substring(sourceId.lastIndexOf(':'));
	}
	var parameters = $('form').serialize(true);
	parameters.UserSignal = 'Reload';
	parameters.elementName = target;
	parameters.elementType = controlType;
	new Ajax.Request($('form').action, {
		method: 'post',
		parameters: parameters,
		onSuccess: function(response) {
			var el = document.getElementsByName(target)[0];
			if (!el) {
				return;
			}
			if (controlType == 'combobox') {
				el.innerHTML = response.responseText;
			} else {
				el.value = response.responseText;
			}
		}
	});
}
