/*
 * Keeps the form's session alive: every 20 seconds (the server gives up on a page after a minute
 * without requests) the page posts its entries with the signal KeepAlive, which the server keeps
 * (autosave). When the runtime asks for a suspension, the server answers SystemSignal=Suspend and
 * the page suspends the form. Needs prototype.js.
 */

var __keepAliveTimer = null;

function af_keepAlive() {
	var parameters = $('form').serialize(true);
	parameters.UserSignal = 'KeepAlive';
	new Ajax.Request($('form').action, {
		method: 'post',
		parameters: parameters,
		onSuccess: function(response) {
			if (response.responseText == 'SystemSignal=Suspend') {
				af_submit('Suspend');
			}
		}
	});
}

function af_startKeepAlive() {
	af_stopKeepAlive();
	__keepAliveTimer = setInterval(af_keepAlive, 20000);
}

function af_stopKeepAlive() {
	if (__keepAliveTimer != null) {
		clearInterval(__keepAliveTimer);
		__keepAliveTimer = null;
	}
}
