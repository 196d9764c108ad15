// The status page (sys_stat) in English. stat is '<0|1><code>;<page>' (with 1 the page is
// shown too), or the engine's status alone on a page named by wts.PAGEX.
var sysTexts = {
	"802": "You are not logged in.",
	"901": "The server does not know your session as logged in. Please log in again.",
	"902": "The server lacks data that the page asks for.",
	"903": "The server cannot be reached just now. Please try again later.",
	"904": "The page does not exist.",
	"905": "Too many users are logged in just now. Please try again later.",
	"909": "The answer from the server could not be read."
};

function showSys_STAT(stat, par, root, erret) {
	// a page named by wts.PAGEX gets the engine's status alone
	var semi = stat.indexOf(";");
	var code = semi == -1 ? stat : stat.substring(1, semi);
	var page = semi == -1 ? "" : stat.substring(semi + 1);
	var text = sysTexts[code];
	if (!text) text = "The server answered with status " + code + ".";
	document.write("<p class=\"status\"><b>" + code + "</b> " + text + "</p>");
	if (stat.charAt(0) == "1" && page != "") document.write("<p class=\"page\">Page: " + page + "</p>");
	if (erret != "") document.write("<p><a href=\"" + erret + "\">Back</a></p>");
}
