/*
 * A month calendar shown below a date control; choosing a day writes the date into the control in
 * a date pattern of java.text.SimpleDateFormat (letters y, M, d; other text is copied).
 */

function CalendarPopup(divId) {
	this.divId = divId;
	this.offsetX = 0;
	this.offsetY = 0;
	this.weekStartDay = 0;
	this.dropdowns = false;
	this.todayText = 'Today';
	this.monthNames = ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September',
		'October', 'November', 'December'];
	this.monthAbbreviations = this.monthNames.map(function(m) { return m.substring(0, 3); });
	this.dayHeaders = ['S', 'M', 'T', 'W', 'T', 'F', 'S'];
}

CalendarPopup.prototype.showNavigationDropdowns = function() { this.dropdowns = true; };
CalendarPopup.prototype.setWeekStartDay = function(day) { this.weekStartDay = day; };
CalendarPopup.prototype.setTodayText = function(text) { this.todayText = text; };
CalendarPopup.prototype.setMonthNames = function() { this.monthNames = Array.prototype.slice.call(arguments); };
CalendarPopup.prototype.setMonthAbbreviations = function() { this.monthAbbreviations = Array.prototype.slice.call(arguments); };
/** The day headers from Sunday on. */
CalendarPopup.prototype.setDayHeaders = function() { this.dayHeaders = Array.prototype.slice.call(arguments); };

/** The tokens of a pattern: runs of one letter, quoted text and other characters. */
CalendarPopup.prototype.tokens = function(pattern) {
	return pattern.match(/([a-zA-Z])\1*|'[^']*'|[^a-zA-Z']+/g) || [];
};

CalendarPopup.prototype.format = function(date, pattern) {
	var self = this;
	function pad(n, width) { n = String(n); while (n.length < width) { n = '0' + n; } return n; }
	return this.tokens(pattern).map(function(t) {
		switch (t.charAt(0)) {
			case 'y': return t.length == 2 ? pad(date.getFullYear() % 100, 2) : pad(date.getFullYear(), t.length);
			case 'M': return t.length >= 4 ? self.monthNames[date.getMonth()]
				: t.length == 3 ? self.monthAbbreviations[date.getMonth()] : pad(date.getMonth() + 1, t.length);
			case 'd': return pad(date.getDate(), t.length);
			case "'": return t.substring(1, t.length - 1);
			default: return /^[a-zA-Z]/.test(t) ? '' : t;
		}
	}).join('');
};

/** @return the date the text gives in the pattern, or null */
CalendarPopup.prototype.parse = function(text, pattern) {
	var self = this, y = null, m = null, d = null, rest = text;
	var ok = this.tokens(pattern).every(function(t) {
		var c = t.charAt(0), match;
		if (c == 'y' || c == 'd' || (c == 'M' && t.length < 3)) {
			match = /^\d+/.exec(rest);
			if (!match) { return false; }
			var n = parseInt(match[0], 10);
			if (c == 'y') { y = t.length == 2 ? 2000 + n : n; } else if (c == 'M') { m = n - 1; } else { d = n; }
		} else if (c == 'M') {
			var names = t.length >= 4 ? self.monthNames : self.monthAbbreviations;
			m = -1;
			names.each(function(name, i) { if (m < 0 && rest.indexOf(name) == 0) { m = i; } });
			if (m < 0) { return false; }
			match = [names[m]];
		} else {
			match = [/^[a-zA-Z]/.test(t) ? '' : (c == "'" ? t.substring(1, t.length - 1) : t)];
		}
		rest = rest.substring(match[0].length);
		return true;
	});
	return ok && y != null && m != null && d != null ? new Date(y, m, d) : null;
};

/** Shows the calendar below the input, at the month of its date (or of today). */
CalendarPopup.prototype.select = function(input, pattern) {
	this.input = input;
	this.pattern = pattern;
	var date = this.parse(input.value, pattern) || new Date();
	this.show(date.getFullYear(), date.getMonth());
	var div = $(this.divId), offset = Element.cumulativeOffset(input);
	div.style.left = (offset.left + this.offsetX) + 'px';
	div.style.top = (offset.top + this.offsetY) + 'px';
	div.style.display = 'block';
};

CalendarPopup.prototype.hide = function() {
	$(this.divId).style.display = 'none';
};

CalendarPopup.prototype.choose = function(year, month, day) {
	this.input.value = this.format(new Date(year, month, day), this.pattern);
	this.hide();
	if (this.input.onchange) {
		this.input.onchange();
	}
};

CalendarPopup.prototype.show = function(year, month) {
	var self = this, html = ['<table class="cpTable"><tr><td colspan="7" class="cpHeader">'];
	html.push('<a href="#" class="cpNav" data-move="-1">&lt;</a> ');
	if (this.dropdowns) {
		html.push('<select class="cpMonth">');
		this.monthNames.each(function(name, i) {
			html.push('<option value="' + i + '"' + (i == month ? ' selected' : '') + '>' + name + '</option>');
		});
		html.push('</select><select class="cpYear">');
		for (var y = year - 10; y <= year + 10; y++) {
			html.push('<option' + (y == year ? ' selected' : '') + '>' + y + '</option>');
		}
		html.push('</select>');
	} else {
		html.push(this.monthNames[month] + ' ' + year);
	}
	html.push(' <a href="#" class="cpNav" data-move="1">&gt;</a></td></tr><tr>');
	for (var i = 0; i < 7; i++) {
		html.push('<th>' + this.dayHeaders[(i + this.weekStartDay) % 7] + '</th>');
	}
	html.push('</tr><tr>');
	var first = (new Date(year, month, 1).getDay() - this.weekStartDay + 7) % 7;
	var days = new Date(year, month + 1, 0).getDate();
	for (i = 0; i < first; i++) {
		html.push('<td></td>');
	}
	for (var day = 1; day <= days; day++) {
		html.push('<td><a href="#" class="cpDay" data-day="' + day + '">' + day + '</a></td>');
		if ((first + day) % 7 == 0 && day < days) {
			html.push('</tr><tr>');
		}
	}
	html.push('</tr><tr><td colspan="7" class="cpFooter"><a href="#" class="cpToday">' + this.todayText + '</a>');
	html.push(' <a href="#" class="cpClose">x</a></td></tr></table>');
	var div = $(this.divId);
	div.update(html.join(''));
	div.select('a.cpDay').each(function(a) {
		a.onclick = function() { self.choose(year, month, parseInt(a.getAttribute('data-day'), 10)); return false; };
	});
	div.select('a.cpNav').each(function(a) {
		a.onclick = function() {
			var d = new Date(year, month + parseInt(a.getAttribute('data-move'), 10), 1);
			self.show(d.getFullYear(), d.getMonth());
			return false;
		};
	});
	div.select('select').each(function(s) {
		s.onchange = function() {
			self.show(parseInt(div.down('select.cpYear').value, 10), parseInt(div.down('select.cpMonth').value, 10));
		};
	});
	div.down('a.cpToday').onclick = function() {
		var t = new Date();
		self.choose(t.getFullYear(), t.getMonth(), t.getDate());
		return false;
	};
	div.down('a.cpClose').onclick = function() { self.hide(); return false; };
};
