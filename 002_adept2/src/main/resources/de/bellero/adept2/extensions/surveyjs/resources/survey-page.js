/*
 * Page script of the SurveyJS component. It fetches the survey and its data from the component
 * (UserSignal=Resource&Survey), runs the survey with the SurveyJS library and posts the answers as
 * JSON: Validate on each page, Send on completion, Suspend and Abort by their buttons, KeepAlive
 * (an automatic save when answers changed) every 20 seconds. Files are uploaded to the component
 * (Upload, RemoveFile) unless a question keeps them as text in the answers. Dates travel in the
 * short date format of the agent's locale, which the component reads.
 */
(function () {
	"use strict";
	var base = window.location.pathname, survey, reply, saved, dateFormats = {}, timer;

	function url(signal, extra) {
		return base + "?UserSignal=" + signal + (extra || "");
	}

	function post(signal, data, extra) {
		return fetch(url(signal, extra), {
			method: "POST", headers: { "Content-Type": "application/json" },
			body: JSON.stringify(data)
		});
	}

	/* The component's last answer ends the page: its close message. */
	function end(response) {
		clearInterval(timer);
		return response.text().then(function (text) {
			document.body.innerHTML = text;
		});
	}

	function pad(n) {
		return ("0" + n).slice(-2);
	}

	/* d, dd: day; m, mm: month; y: two-digit year, yy: four-digit year (as the date picker's format). */
	function formatDate(iso, format, locale) {
		var m = /^(\d{4})-(\d{2})-(\d{2})/.exec(iso);
		if (!m) {
			return iso;
		}
		if (!format) {
			return new Date(+m[1], m[2] - 1, +m[3]).toLocaleDateString(locale,
				{ year: "numeric", month: "numeric", day: "numeric" });
		}
		var parts = { yy: m[1], y: m[1].slice(2), mm: m[2], m: String(+m[2]), dd: m[3], d: String(+m[3]) };
		return format.replace(/yy|y|mm|m|dd|d/g, function (t) { return parts[t]; });
	}

	function parseDate(text, format, time) {
		var tokens = format.match(/yy|y|mm|m|dd|d/g) || [], nums = String(text).match(/\d+/g) || [], v = {};
		if (tokens.length !== nums.length) {
			return text;
		}
		tokens.forEach(function (t, i) { v[t.charAt(0)] = nums[i]; });
		var year = +v.y, now = new Date().getFullYear();
		if (v.y.length <= 2) {
			/* As the component reads two-digit years: within 80 years before and 20 after now. */
			year += Math.floor(now / 100) * 100;
			year += year >= now + 20 ? -100 : (year < now - 80 ? 100 : 0);
		}
		return year + "-" + pad(v.m) + "-" + pad(v.d) + (time || "");
	}

	/* Date pickers of the component become the browser's date inputs. */
	function prepare(element) {
		if (element.type === "datepicker") {
			element.type = "text";
			element.inputType = "date";
			dateFormats[element.name] = element.dateFormat;
		} else if (element.inputType === "date" || element.inputType === "datetime-local") {
			dateFormats[element.name] = null;
		}
		["elements", "templateElements", "questions"].forEach(function (key) {
			(element[key] || []).forEach(prepare);
		});
		(element.pages || []).forEach(prepare);
	}

	function toServer(data) {
		var ret = JSON.parse(JSON.stringify(data)), locale = reply.agent.locale.replace("_", "-");
		Object.keys(dateFormats).forEach(function (name) {
			if (typeof ret[name] === "string") {
				ret[name] = formatDate(ret[name], dateFormats[name], locale);
			}
		});
		return ret;
	}

	/* The order of day, month and year in the short date format of the locale, as a format above ("m d y"). */
	function localeFormat(locale) {
		return new Intl.DateTimeFormat(locale).formatToParts().filter(function (p) {
			return p.type !== "literal";
		}).map(function (p) { return p.type.charAt(0); }).join(" ");
	}

	function fromServer(data) {
		var locale = reply.agent.locale.replace("_", "-");
		Object.keys(dateFormats).forEach(function (name) {
			var question = survey.getQuestionByName(name);
			if (dateFormats[name] && typeof data[name] === "string") {
				data[name] = parseDate(data[name], dateFormats[name]);
			} else if (question && typeof data[name] === "string") {
				/* A date input takes yyyy-MM-dd, a datetime-local input yyyy-MM-ddTHH:mm. */
				data[name] = parseDate(data[name], localeFormat(locale), question.inputType === "date" ? "" : "T00:00");
			}
		});
		return data;
	}

	function showReport(report) {
		Object.keys(report).forEach(function (name) {
			var question = survey.getQuestionByName(name);
			if (question) {
				question.addError(report[name].message);
			}
		});
	}

	function suspend() {
		post("Suspend", toServer(survey.data)).then(end);
	}

	function keepAlive() {
		var data = JSON.stringify(survey.data);
		var request = data === saved || reply.isViewOnly ? fetch(url("KeepAlive"), { method: "POST" })
			: post("KeepAlive", toServer(survey.data));
		saved = data;
		request.then(function (response) {
			if ((response.headers.get("Content-Type") || "").indexOf("text/plain") !== 0) {
				return end(response);
			}
			return response.text().then(function (text) {
				if (text === "SystemSignal=Suspend") {
					suspend();
				}
			});
		});
	}

	function start(r) {
		reply = r;
		prepare(reply.survey);
		survey = new Survey.Model(reply.survey);
		survey.data = fromServer(reply.data);
		saved = JSON.stringify(survey.data);
		if (reply.isViewOnly) {
			survey.mode = "display";
		}
		survey.onServerValidateQuestions.add(function (sender, options) {
			post("Validate", toServer(sender.data)).then(function (response) {
				return response.json();
			}).then(function (validation) {
				Object.keys(validation.report).forEach(function (name) {
					var question = sender.getQuestionByName(name);
					if (question && question.page === sender.currentPage) {
						options.errors[name] = validation.report[name].message;
					}
				});
				options.complete();
			});
		});
		survey.onComplete.add(function (sender) {
			post("Send", toServer(sender.data)).then(function (response) {
				if ((response.headers.get("Content-Type") || "").indexOf("application/json") === 0) {
					return response.json().then(function (result) {
						sender.clear(false, false);
						showReport(result.report);
					});
				}
				return end(response);
			});
		});
		survey.onUploadFiles.add(function (sender, options) {
			var form = new FormData(), question = "&Question=" + encodeURIComponent(options.name);
			options.files.forEach(function (file) { form.append("file", file, file.name); });
			fetch(url("Upload", question), { method: "POST", body: form }).then(function (response) {
				if (!response.ok) {
					throw new Error(response.statusText);
				}
				options.callback(options.files.map(function (file) {
					return { file: file, content: url("Resource", question + "&Attachment=" + encodeURIComponent(file.name)) };
				}));
			}).catch(function (e) { options.callback([], [e.message]); });
		});
		survey.onDownloadFile.add(function (sender, options) {
			options.callback("success", options.content);
		});
		survey.onClearFiles.add(function (sender, options) {
			var extra = "&Question=" + encodeURIComponent(options.name)
				+ (options.fileName ? "&Attachment=" + encodeURIComponent(options.fileName) : "");
			fetch(url("RemoveFile", extra), { method: "POST" }).then(function () { options.callback("success"); });
		});
		survey.render(document.getElementById("surveyElement"));
		document.getElementById("suspend").hidden = reply.isViewOnly;
		document.getElementById("close").hidden = !reply.isViewOnly;
		document.getElementById("abort").hidden = !reply.activityInstance.showAbortButton;
		document.getElementById("suspend").onclick = suspend;
		document.getElementById("close").onclick = function () { fetch(url("Close"), { method: "POST" }).then(end); };
		document.getElementById("abort").onclick = function () { fetch(url("Abort"), { method: "POST" }).then(end); };
		timer = setInterval(keepAlive, 20000);
	}

	document.addEventListener("DOMContentLoaded", function () {
		fetch(url("Resource", "&Survey")).then(function (response) {
			return response.json();
		}).then(start);
	});
}());
