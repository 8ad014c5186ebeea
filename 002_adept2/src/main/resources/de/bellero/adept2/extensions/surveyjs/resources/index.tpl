<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Form</title>
<!-- The SurveyJS library (fetched by the build into lib/; the style without web fonts) and the page script, served by the component. -->
<link rel="stylesheet" href="?UserSignal=Resource&amp;File=lib/survey-core.fontless.min.css">
<style>:root { --sjs-font-family: sans-serif; } body { font-family: sans-serif; }</style>
<script src="?UserSignal=Resource&amp;File=lib/survey.core.min.js"></script>
<script src="?UserSignal=Resource&amp;File=lib/survey-js-ui.min.js"></script>
<script src="?UserSignal=Resource&amp;File=survey-page.js"></script>
</head>
<body>
<div id="surveyElement"></div>
<p id="buttons">
<button id="suspend" type="button" hidden>Suspend</button>
<button id="close" type="button" hidden>Close</button>
<button id="abort" type="button" hidden>Abort</button>
</p>
</body>
</html>
