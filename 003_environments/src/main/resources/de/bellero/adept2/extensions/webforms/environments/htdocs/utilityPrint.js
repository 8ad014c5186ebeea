/*
 * The functions the printable page of a web form calls (inlined by WebFormManager.initPrintableForm):
 * the page is read-only, so the controls' handlers do nothing. Needs prototype.js.
 */

function af_makeFormReadOnly() {
	$$('#form input, #form select, #form textarea').each(function(el) {
		el.readOnly = true;
		if (el.type == 'checkbox' || el.type == 'radio' || el.type == 'file' || el.type == 'image') {
			el.disabled = true;
		}
	});
}

function af_getStackTraceString(ex) { return ex && ex.stack ? ex.stack : String(ex); }
function af_activateSubform(subform) {}
function __validateControl(el, showError) { return true; }
function __imposeMaxLength_onkeypress(event, el, maxLength) { return false; }
function __imposeMaxLength_onchange(el, maxLength) {}
function __date_openCalendar(name, pattern) {}
function __date_onchange(el, event) {}
function __date_onblur(el, event) {}
function __date_onkeydown(el, event) { return false; }
function __date_onkeypress(el, event) { return false; }
function __addSubtableRow(name) {}
function __removeSubtableRow(name, row) {}
function toggleGroupbox(fieldset) {}
function reloadElement(elementName, sourceId, isSubtable, controlType) {}
