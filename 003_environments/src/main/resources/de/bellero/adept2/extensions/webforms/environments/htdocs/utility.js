/*
 * The functions the web form's page calls (WebFormManager and the controls): the menu buttons,
 * the tabs, checks of the entries, dates, text limits, sub-table rows and group boxes.
 * Needs prototype.js. The server checks every entry again when the form is sent.
 */

/** Submits the form with a user signal (Send, Suspend, Close, Abort). */
function af_submit(signal) {
	if (typeof af_stopKeepAlive == 'function') {
		af_stopKeepAlive();
	}
	$('UserSignal').value = signal;
	$('form').submit();
}

function af_formSend() {
	if (typeof __appOnSend == 'function' && __appOnSend() === false) {
		return;
	}
	af_submit('Send');
}

function af_formSuspend() {
	if (typeof __appOnSuspend == 'function' && __appOnSuspend() === false) {
		return;
	}
	af_submit('Suspend');
}

function af_formClose() {
	af_submit('Close');
}

function af_formAbort() {
	af_submit('Abort');
}

function af_getStackTraceString(ex) {
	return ex && ex.stack ? ex.stack : String(ex);
}

/** Shows one tab: by the ID of its subform, or by its position (0 for the first). */
function af_activateSubform(subform) {
	var contents = $$('div.tabContent');
	contents.each(function(div, i) {
		var selected = (typeof subform == 'number') ? i == subform : div.id == subform;
		div.style.display = selected ? 'block' : 'none';
	});
	$$('td.tabItem').each(function(td, i) {
		var selected = (typeof subform == 'number') ? i == subform : td.getAttribute('tab_content') == subform;
		td.isSelected = selected;
		td.style.backgroundColor = selected ? '#FFFFFF' : '#E0E0E0';
	});
}

/** Makes every control of the form read-only (view-only mode). */
function af_makeFormReadOnly() {
	$$('#form input, #form select, #form textarea').each(function(el) {
		if (el.type == 'hidden') {
			return;
		}
		if (el.type == 'checkbox' || el.type == 'radio' || el.type == 'file' || el.type == 'image' || el.tagName == 'SELECT') {
			el.disabled = true;
		} else {
			el.readOnly = true;
		}
	});
	$$('.subtableResizeButton').invoke('hide');
}

/** Runs when the page is loaded: marks what the server refused and keeps the session alive. */
function __defaultOnLoad() {
	if (typeof __formFeedback != 'undefined') {
		var problems = [];
		for (var name in __formFeedback) {
			var feedback = __formFeedback[name];
			if (!feedback.isValid) {
				__markControl(document.getElementsByName(name)[0], feedback.problems || []);
				problems.push(name + ': ' + (feedback.problems || []).join(' '));
			}
		}
		if (problems.length > 0 && $('menu')) {
			$('menu').insert(new Element('div', {'class': 'formProblems'}).update(
				problems.map(function(p) { return p.escapeHTML(); }).join('<br />')));
		}
	}
	if (typeof af_startKeepAlive == 'function' && !(typeof FormContext != 'undefined' && FormContext.isViewOnly)) {
		af_startKeepAlive();
	}
}

function __markControl(el, problems) {
	if (!el) {
		return;
	}
	if (problems.length > 0) {
		$(el).addClassName('invalid');
		el.title = problems.join('\n');
	} else {
		$(el).removeClassName('invalid');
		el.title = '';
	}
}

/** Checks a control's entry as far as the page can: required, numbers and the text length. */
function __validateControl(el, showError) {
	var value = el.type == 'checkbox' || el.type == 'radio' ? (el.checked ? el.value : '') : $F(el) || '';
	var type = el.getAttribute('datatype');
	var problems = [];
	if (value.strip().length == 0) {
		if (el.getAttribute('required') == 'true' && el.type != 'checkbox' && type != 'USERDEFINED') {
			problems.push(__systemMessages['Validation.Required']);
		}
	} else if (type == 'INTEGER' && !/^\s*[-+]?\d+\s*$/.test(value)) {
		problems.push(__systemMessages['Validation.INTEGER']);
	} else if (type == 'FLOAT' && !/^\s*[-+]?[\d.,]*\d[\d.,]*([eE][-+]?\d+)?\s*$/.test(value)) {
		problems.push(__systemMessages['Validation.FLOAT']);
	}
	if (showError) {
		__markControl(el, problems);
	}
	return problems.length == 0;
}

function __imposeMaxLength_onkeypress(event, el, maxLength) {
	var key = event.which || event.keyCode;
	return key < 32 || event.ctrlKey || el.value.length < maxLength;
}

function __imposeMaxLength_onchange(el, maxLength) {
	if (el.value.length > maxLength) {
		el.value = el.value.substring(0, maxLength);
	}
}

// Dates: the calendar writes the date in the control's pattern (without one, as yyyy-MM-dd, which
// the server also reads); typing is free, the server checks the text.

function __date_openCalendar(name, pattern) {
	var el = document.getElementsByName(name)[0];
	if (el.readOnly || el.disabled) {
		return;
	}
	__calendar.select(el, pattern || 'yyyy-MM-dd');
}

function __date_onchange(el, event) {
	__validateControl(el, true);
}

function __date_onblur(el, event) {
	el.value = el.value.strip();
	__validateControl(el, true);
}

function __date_onkeydown(el, event) {
	return true;
}

function __date_onkeypress(el, event) {
	return true;
}

// Sub-tables: row 0 is the hidden model of a new row; rows 1 to <name>_count are posted.

/** Gives a row of a sub-table another number: its ID and the names and IDs of its controls. */
function __renumberSubtableRow(name, tr, from, to) {
	tr.id = 'row_' + name + '_' + to;
	var suffix = new RegExp('^(' + name.replace(/([.*+?^${}()|\[\]\/\\])/g, '\\$1') + ':.*):' + from + '$');
	tr.select('*').each(function(el) {
		['name', 'id', 'for'].each(function(attribute) {
			var value = el.getAttribute(attribute);
			if (value && suffix.test(value)) {
				el.setAttribute(attribute, value.replace(suffix, '$1:' + to));
			}
		});
		if (el.id == name + '_rowCounter_' + from) {
			el.id = name + '_rowCounter_' + to;
		}
		if (el.getAttribute('row') == String(from)) {
			el.setAttribute('row', to);
		}
	});
}

function __addSubtableRow(name) {
	var div = $(name);
	var counter = $(name + '_count');
	var number = div.down('input[name="number_of_new_entries"]');
	var count = parseInt(number && number.value) || 1;
	var model = $('row_' + name + '_0');
	for (var i = 0; i < count; i++) {
		var row = parseInt(counter.value) + 1;
		var tr = model.cloneNode(true);
		__renumberSubtableRow(name, tr, 0, row);
		tr.style.display = '';
		model.parentNode.appendChild(tr);
		counter.value = row;
	}
	if (number) {
		number.value = '';
	}
	__runScript(div, 'onrowadd');
}

function __removeSubtableRow(name, row) {
	var counter = $(name + '_count');
	var count = parseInt(counter.value);
	$('row_' + name + '_' + row).remove();
	for (var i = row + 1; i <= count; i++) {
		__renumberSubtableRow(name, $('row_' + name + '_' + i), i, i - 1);
	}
	counter.value = count - 1;
	__runScript($(name), 'onrowremove');
}

function __runScript(el, attribute) {
	var script = el.getAttribute(attribute);
	if (script) {
		new Function(script).call(el);
	}
}

/** Shows or hides the controls of a group box. */
function toggleGroupbox(fieldset) {
	var collapsed = !$(fieldset).hasClassName('collapsed');
	$(fieldset).toggleClassName('collapsed');
	$$('[groupbox="' + fieldset.id + '"]').each(function(el) {
		el.style.display = collapsed ? 'none' : '';
	});
}
