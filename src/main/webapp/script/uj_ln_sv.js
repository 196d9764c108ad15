// The status page (sys_stat) in Swedish. stat is '<0|1><code>;<page>' (with 1 the page is
// shown too), or the engine's status alone on a page named by wts.PAGEX.
var sysTexts = {
	"802": "Du \u00e4r inte inloggad.",
	"901": "Servern k\u00e4nner inte din session som inloggad. Logga in igen.",
	"902": "Servern saknar data som sidan fr\u00e5gar efter.",
	"903": "Servern kan inte n\u00e5s just nu. F\u00f6rs\u00f6k igen senare.",
	"904": "Sidan finns inte.",
	"905": "F\u00f6r m\u00e5nga anv\u00e4ndare \u00e4r inloggade just nu. F\u00f6rs\u00f6k igen senare.",
	"909": "Svaret fr\u00e5n servern gick inte att l\u00e4sa."
};

function showSys_STAT(stat, par, root, erret) {
	// a page named by wts.PAGEX gets the engine's status alone
	var semi = stat.indexOf(";");
	var code = semi == -1 ? stat : stat.substring(1, semi);
	var page = semi == -1 ? "" : stat.substring(semi + 1);
	var text = sysTexts[code];
	if (!text) text = "Servern svarade med status " + code + ".";
	document.write("<p class=\"status\"><b>" + code + "</b> " + text + "</p>");
	if (stat.charAt(0) == "1" && page != "") document.write("<p class=\"page\">Sida: " + page + "</p>");
	if (erret != "") document.write("<p><a href=\"" + erret + "\">Tillbaka</a></p>");
}
