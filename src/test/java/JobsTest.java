/*
 * Runs end-to-end tests of us_pyra: one engine process and one Jetty server start once for the
 * class, and each test drives the servlet through a Browser that keeps cookies between GET or POST
 * requests. Most checks read the returned page and then, through a test action, the packet the
 * engine last received, so both the rendering and the query the servlet built are covered. Tests
 * that need other servlet settings stop the shared server, start their own on an offset port, and
 * restart the shared server in a finally block so that later tests find it running. Session state
 * lives in the server, so a test gets a fresh session only by creating a new Browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// One test a job of us_pyra, through the servlet in Jetty and the engine stand-in.
public class JobsTest extends ServletTestBase {

	/**
	 * These are base ports; the extra engines and servers add offsets (+1 to +5, +100, +200) so
	 * each gets a port of its own next to the shared pair.
	 */
	static final int ENGINE = 7510, HTTP = 8510;
	/**
	 * These are shared by every test and set only in start(); tests that replace the server must
	 * start it again before they return.
	 */
	static Process engine;
	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// The engine starts in mode "multi", the same mode word that w_ssinfo reports back as
		// mode=.
		engine = startEngine(ENGINE, "multi");
		// Init parameters follow as name/value pairs after the port, and here "port" points the
		// servlet at the engine started just above.
		server = startJetty(HTTP, "port", String.valueOf(ENGINE));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		engine.destroy();
	}

	// The page script's encoding of login_NAME/login_PASSWORD, which us_pyra.decryptLogin undoes.
	static String encodeLogin(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			// Each char is shifted by n - n % (i+1). For "anna", n=4, this gives shifts 4,4,3,4
			// and codes 101,114,113,101.
			int e = s.charAt(i) + n - (n % (i + 1));
			// Only one wrap is applied, bringing values over 126 back into the printable range;
			// for example '~'(126)+3=129 becomes 34.
			if (e > 126) e -= 95;
			// Each code becomes a three-digit, zero-padded numeric entity such as "&#034;", which
			// is the form decryptLogin parses.
			sb.append(String.format("&#%03d;", e));
		}
		// URL encoding keeps the entity's '&', '#' and ';' from breaking the query string.
		return URLEncoder.encode(sb.toString(), "ISO-8859-1");
	}

	static String login(Browser b, String action, String name, String pw) throws Exception {
		// Name and password are encoded separately, so each uses its own length as n.
		return b.get("wts.ACTION=" + action + "&wts.PAGE=h_items&login_NAME=" + encodeLogin(name) + "&login_PASSWORD=" + encodeLogin(pw));
	}

	static Browser loggedIn() throws Exception {
		Browser b = new Browser(HTTP);
		// The reply is ignored; what matters is the session cookie the Browser now holds, which
		// every later request in the test relies on.
		login(b, "login", "anna", "secret");
		return b;
	}

	// The last packet the engine received
	static String lastPacket(Browser b) throws Exception {
		// The request being inspected has to be the last one sent before this call, or a different
		// packet is read.
		return b.get("action=test&test_type=w_ssgetdump&test_type=1");
	}

	static String sessionId(Browser b) {
		String id = b.cookies.get("JSESSIONID");
		// Only the part before the first '.' of the cookie shows up in the servlet's pages and
		// lists. A cookie without a '.' makes substring throw.
		return id.substring(0, id.indexOf('.'));
	}

	@Test
	public void rendersTemplatePage() throws Exception {
		Browser b = loggedIn();
		// The extra parameter p=K comes back as a hidden input on the page.
		String page = b.get("wts.PAGE=h_items&p=K");
		String query = lastPacket(b);
		// This checks the exact order of the section's header lines; COUNT=-1 is what a template
		// asks for when it wants every record.
		assertTrue(query.contains("wts.SECTION=items\nwts.COMMAND=\nwts.DATABASE=items\nwts.INDEX=$ID\nwts.KEY=\nwts.COUNT=-1"));
		assertTrue(query.contains("wts.RECORD=1\n") && query.contains("wts.RETFIELD=$NAME\n") && query.contains("wts.RETFIELD=$PRICE\n"));
		assertTrue(query.contains("wts.AUTH=items\n") && query.contains("wts.SECTIONEND=items\n"));
		// The BASE HREF is built from the host and port the request came in on.
		assertTrue(page.contains("<BASE HREF=\"http://127.0.0.1:" + HTTP + "/\">"));
		assertTrue(page.contains("<META name=\"description\" content=\"Kaffekopp\">"));
		// Prices use a space as the thousands separator and a comma before the decimals, so 1249
		// comes out as "1 249,00".
		assertTrue(page.contains("<TD>2</TD>\n<TD><A href=\"us_pyra?wts.PAGE=h_items&$ID=2&$NAME=Tekanna\">Tekanna</A></TD>\n<TD align=\"right\">1 249,00</TD>"));
		assertTrue(page.contains("<DIV id=\"qty2\"><SPAN id=\"cat1\">3</SPAN></DIV>"));
		assertTrue(page.contains("<INPUT type=\"text\" name=\"$QTY(2)\" size=\"3\" value=\"3\"><INPUT type=\"hidden\" name=\"$ID\" value=\"2\">"));
		assertTrue(page.contains("<SELECT name=\"cat4\"><OPTION value=\"2\" selected>2</OPTION>"));
		assertTrue(page.contains("<TEXTAREA name=\"note5\"") && page.contains("<FORM name=\"items0\""));
		assertTrue(page.contains("<INPUT type=\"hidden\" name=\"p\" value=\"K\">"));
		assertTrue(page.contains("Session " + sessionId(b) + ", spr&aring;k sv, "));
		// The value after the language varies, so it is matched as exactly thirteen digits rather
		// than compared.
		assertTrue(page.matches("(?s).*spr&aring;k sv, \\d{13}</P>.*"));
		assertTrue(page.contains("<P>Vald: Kaffekopp, 49,50</P>"));
		// In the link, ö is URL-encoded in ISO-8859-1 as %F6, while in the link text it stays a
		// plain character.
		assertTrue(page.contains("Sm%F6rkniv\">Sm\u00f6rkniv</A>"));
		// Splitting on the right-aligned cell gives one part more than the number of cells: five
		// cells, one per record.
		assertEquals(5, page.split("<TD align=\"right\">").length - 1);
		String full = b.get("wts.PAGE=h_items&sess.VIEW=full");
		assertTrue(full.contains("<IMG src=\"images/item.png\" alt=\"Duk\" title=\"350.75\">"));
		assertTrue(full.contains("<PARAM name=\"item\" value=\"Duk\">"));
		// wts.TIMEOUT is the request's own; the servlet's sockettimeout stays
		b.get("wts.PAGE=h_items&wts.TIMEOUT=20000");
		// s_initpar lists the servlet's init parameters, so the request's own timeout must not
		// replace the configured one.
		assertTrue(b.get("action=test&test_type=s_initpar").contains("sockettimeout=30000\n"));
	}

	@Test
	public void ifElseifElsePrintsAndAsksForTheChosenBranchOnly() throws Exception {
		Browser b = loggedIn();
		String page = b.get("wts.PAGE=h_items&sess.VIEW=short");
		// In the short view, each record's stock text comes from whichever IF branch it takes.
		assertTrue(page.contains("<TD>1</TD>") && page.contains("Kaffekopp</A></TD>\n<TD align=\"right\">49,50</TD>\n<TD><DIV id=\"qty1\"><SPAN id=\"cat1\">12</SPAN></DIV></TD>\n<TD>I lager</TD>"));
		assertTrue(page.contains("<SPAN id=\"cat2\">0</SPAN></DIV></TD>\n<TD>Slut</TD>"));
		assertTrue(page.contains("<SPAN id=\"cat2\">7</SPAN></DIV></TD>\n<TD>Best&auml;lld</TD>"));
		assertFalse(page.contains("<IMG") || page.contains("<TH>Bild"));
		// Since the image branch is not taken in the short view, its field is not requested from
		// the engine either.
		assertFalse(lastPacket(b).contains("wts.RETFIELD=$IMG"));
		page = b.get("wts.PAGE=h_items&sess.VIEW=full");
		assertTrue(page.contains("<TH>Bild</TH>"));
		assertTrue(lastPacket(b).contains("wts.RETFIELD=$IMG"));
	}

	@Test
	public void logsIn() throws Exception {
		Browser b = new Browser(HTTP);
		// A wrong password gives a status script naming h_items instead of the item list.
		assertTrue(login(b, "login", "anna", "wrong").contains("showSys_STAT('0101;h_items'"));
		b = new Browser(HTTP);
		String page = login(b, "login", "anna", "secret");
		assertTrue(page.contains("Kaffekopp"));
		// The engine gets the name and password back in plain form, so the servlet undoes the page
		// encoding before sending them.
		assertTrue(lastPacket(b).contains("login_NAME=anna\nlogin_PASSWORD=secret\n"));
		// s_curses lists the current sessions, and the new session must be among them.
		assertTrue(b.get("action=test&test_type=s_curses").contains("<td>" + sessionId(b) + "</td>"));
		// Each of these actions, run with bob's credentials, ends on the item list.
		for (String action : new String[] { "loginoffice", "loginsell", "loginguest", "pwrecover", "updateuser" }) {
			b = new Browser(HTTP);
			assertTrue(action, login(b, action, "bob", "pw42").contains("Kaffekopp</A></TD>"));
		}
		b = new Browser(HTTP);
		assertTrue(login(b, "register", "carl", "pass9").contains("Kaffekopp</A></TD>"));
		// Once carl has registered, a new Browser can log in with the same credentials.
		assertTrue(login(new Browser(HTTP), "login", "carl", "pass9").contains("Kaffekopp</A></TD>"));
	}

	@Test
	public void refusesRequestWithoutLogin() throws Exception {
		Browser b = new Browser(HTTP);
		// Without a login, h_items is refused, while h_info.usp is served and sent to the engine
		// with wts.ACCESS=passthru.
		assertTrue(b.get("wts.PAGE=h_items").contains("showSys_STAT('0802;h_items'"));
		assertTrue(b.get("wts.PAGE=h_info.usp").contains("<H1>Om sidorna</H1>"));
		assertTrue(lastPacket(b).contains("wts.ACCESS=passthru"));
	}

	@Test
	public void logsOutAndEndsSession() throws Exception {
		Browser b = loggedIn();
		b.get("wts.ACTION=logout&wts.PAGE=h_info.usp");
		assertTrue(lastPacket(b).contains("wts.ACTION=logout"));
		assertTrue(b.get("wts.PAGE=h_items").contains("showSys_STAT('0901;h_items'"));
		b = loggedIn();
		String id = sessionId(b);
		Browser other = loggedIn();
		// endSession ends a session from the server side. The other Browser's session list no
		// longer holds it, and the engine gets a logout packet carrying that session id.
		endSession(server, id);
		assertFalse(other.get("action=test&test_type=s_curses").contains(id));
		String packet = lastPacket(other);
		assertTrue(packet.contains("wts.SESSION=" + id + "\n") && packet.contains("wts.ACTION=logout\n"));
	}

	@Test
	public void showsStatusPages() throws Exception {
		Browser b = loggedIn();
		// For an unknown page, the status script gets three empty arguments after the code.
		assertTrue(b.get("wts.PAGE=nosuch").contains("showSys_STAT('0904;nosuch','','','');</script></body>"));
		assertTrue(b.get("wts.PAGE=h_nodb").contains("showSys_STAT('0902;h_nodb'"));
		// A field value that holds CR LF is refused with its own status code.
		assertTrue(b.get("wts.PAGE=h_items&note=a%0D%0Ab").contains("showSys_STAT('0909;h_items'"));
		String page = b.get("wts.PAGE=h_items&wts.ACTION=cart.XYZ");
		// The status page loads the language script that matches the session's language, sv here.
		assertTrue(page.contains("<script src=\"../script/uj_ln_sv.js\"></script>") && page.contains("showSys_STAT('0110;h_items'"));
		// wts.PAGEX names a page to show instead of the plain status page. The status then arrives
		// in the page's script in its shorter form.
		page = b.get("wts.PAGE=h_items&wts.ACTION=cart.XYZ&wts.PAGEX=h_info.usp");
		assertTrue(page.contains("<H1>Om sidorna</H1>") && page.contains("showSys_STAT('110','','','');"));
		b.get("wts.ACTION=logout&wts.PAGE=h_info.usp");
		assertTrue(b.get("wts.PAGE=h_items").contains("showSys_STAT('0901;h_items'"));
	}

	@Test
	public void showsEngineDownAndUsesSecondEngine() throws Exception {
		// The shared server is stopped so this test can use servers of its own; the finally block
		// starts it again.
		server.stop();
		Process second = startEngine(ENGINE + 100, "multi");
		try {
			// Nothing listens on 7599; with one try and a wait of 1, the request ends on the
			// engine-down status page.
			Server s = startJetty(HTTP + 1, "port", "7599", "trycount", "1", "trywait", "1");
			assertTrue(new Browser(HTTP + 1).get("wts.PAGE=h_info.usp").contains("showSys_STAT('0903;h_info.usp'"));
			s.stop();
			// host2/port2 name a second engine. When the first one fails, the request is served by
			// the second, as w_ssinfo2 then reports.
			s = startJetty(HTTP + 1, "port", "7599", "trycount", "1", "trywait", "1", "host2", "localhost", "port2", String.valueOf(ENGINE + 100));
			Browser b = new Browser(HTTP + 1);
			assertTrue(b.get("wts.PAGE=h_info.usp").contains("<H1>Om sidorna</H1>"));
			assertTrue(b.get("action=test&test_type=w_ssinfo2").contains("dispatch port=" + (ENGINE + 100)));
			s.stop();
		} finally {
			second.destroy();
			server.start();
		}
	}

	@Test
	public void rendersInEachEngineSetting() throws Exception {
		server.stop();
		// Each row holds the engine's mode word followed by two servlet init parameter pairs, and
		// each mode is tested with its own server and engine.
		String[][] settings = { { "keep", "KeepConnection", "1", "crypt", "0" }, { "single", "engine", "0", "crypt", "1" }, { "multi", "crypt", "0", "engine", "1" } };
		try {
			for (String[] set : settings) {
				Process p = startEngine(ENGINE + 200, set[0]);
				Server s = startJetty(HTTP + 2, "port", String.valueOf(ENGINE + 200), set[1], set[2], set[3], set[4]);
				try {
					Browser b = new Browser(HTTP + 2);
					assertTrue(set[0], login(b, "login", "anna", "secret").contains("Kaffekopp</A></TD>"));
					assertTrue(set[0], b.get("wts.PAGE=h_items").contains("Ljusstake</A></TD>"));
					// w_ssinfo reports the mode of the engine that answered, which proves the
					// servlet reached the engine started for this row.
					assertTrue(set[0], b.get("action=test&test_type=w_ssinfo").contains("mode=" + set[0]));
				} finally {
					s.stop();
					p.destroy();
				}
			}
		} finally {
			server.start();
		}
	}

	@Test
	public void loadsLanguages() throws Exception {
		Browser b = loggedIn();
		String page = b.get("wts.PAGE=h_items&wts.LANGUAGE=en");
		// The language choice is stored in the PyElineLang cookie, so later requests keep it.
		assertEquals("en", b.cookies.get("PyElineLang"));
		assertTrue(page.contains("<TITLE>Items</TITLE>") && page.contains("<TD>In stock</TD>") && page.contains("charset=ISO-8859-1"));
		// The language code is also sent on to the engine inside the query packet.
		assertTrue(lastPacket(b).contains("$13065=en\n"));
		assertTrue(b.get("wts.PAGE=nosuch").contains("<script src=\"../script/uj_ln_en.js\"></script>"));
		Browser bob = new Browser(HTTP);
		// bob's page comes out in English even though his login request names no language.
		assertTrue(login(bob, "login", "bob", "pw42").contains("<TITLE>Items</TITLE>"));
		Browser visitor = new Browser(HTTP);
		// For a visitor who is not logged in, the cookie alone picks the language; without it the
		// Swedish title is shown.
		visitor.cookies.put("PyElineLang", "en");
		assertTrue(visitor.get("wts.PAGE=h_login&wts.ACCESS=passthru").contains("<TITLE>Login</TITLE>"));
		assertTrue(new Browser(HTTP).get("wts.PAGE=h_login&wts.ACCESS=passthru").contains("<TITLE>Inloggning</TITLE>"));
		// homedir 0: the texts and pages are the servlet's own, whatever host the request names
		server.stop();
		Server s = startJetty(HTTP + 5, "port", String.valueOf(ENGINE), "homedir", "0");
		try (Socket raw = new Socket("127.0.0.1", HTTP + 5)) {
			// A raw socket lets the test send a Host header of its own choosing. Under HTTP/1.0
			// the server closes the connection after replying, so readAllBytes returns the whole
			// reply.
			raw.getOutputStream().write("GET /us_pyra?wts.PAGE=h_info.usp&wts.LANGUAGE=en HTTP/1.0\r\nHost: shop.example\r\n\r\n".getBytes("ISO-8859-1"));
			page = new String(raw.getInputStream().readAllBytes(), "ISO-8859-1");
			// The BASE HREF follows the Host header, and the texts still come out in English.
			assertTrue(page.contains("<BASE HREF=\"http://shop.example/\">") && page.contains("<H1>About the pages</H1>"));
		} finally {
			s.stop();
			server.start();
		}
	}

	@Test
	public void runsTestActions() throws Exception {
		Browser b = loggedIn();
		assertTrue(b.get("action=test&test_type=s_initpar").contains("port=" + ENGINE + "\n"));
		// s_log returns the log, in which this test action shows up as a "D action=test" line.
		assertTrue(b.get("action=test&test_type=s_log").contains("D action=test"));
		assertTrue(b.get("action=test&test_type=s_curses").contains(sessionId(b)));
		// Test actions that need a session answer a Browser without a login with this single plain
		// line.
		assertEquals("Not logged in: test_type=s_curses\n", new Browser(HTTP).get("action=test&test_type=s_curses"));
		assertEquals("Not logged in: test_type=s_log\n", new Browser(HTTP).get("action=test&test_type=s_log"));
		assertEquals("OK\n", b.get("action=test&test_type=s_alive"));
		assertTrue(b.get("action=test&test_type=w_ssinfo").contains("dispatch port=" + ENGINE));
		assertTrue(b.get("action=test&test_type=w_sspyr1").contains(sessionId(b) + " anna"));
		assertTrue(b.get("action=test&test_type=w_sspyr2").matches("(?s).*login \\d+.*"));
		// The dump list starts with 1, then one token, then the session id and the action.
		assertTrue(b.get("action=test&test_type=w_ssdumplist").matches("(?s)1 \\S+ " + sessionId(b) + " login.*"));
		assertTrue(lastPacket(b).contains("wts.ACTION=login\n"));
		assertTrue(b.get("action=test&test_type=w_sslog").contains(sessionId(b) + " login"));
		assertTrue(b.get("action=test&test_type=w_ssbak").matches("(?s)\\d+ log lines moved.*"));
		// Each size given in the request gets a table row of its own, reporting OK.
		assertTrue(b.get("action=test&test_type=w_wtscom&size=60&size=9000").matches("(?s).*<td>60</td><td>OK</td>.*<td>9000</td><td>OK</td>.*"));
		assertTrue(b.get("action=test&test_type=b_betacom").matches("(?s).*<td>16000</td><td>OK</td>.*"));
		// A missing test_type is reported as "null", while an unknown one is reported by name
		// only.
		assertEquals("Bad parameter values: test_type=null\n", b.get("action=test"));
		assertEquals("Bad parameter values: test_type\n", b.get("action=test&test_type=x_none"));
	}

	@Test
	public void showsErrorPage() throws Exception {
		// showerr echoes the page parameter with its HTML escaped.
		assertEquals("&lt;b&gt;Fel 17&lt;/b&gt;", new Browser(HTTP).get("action=showerr&page=%3Cb%3EFel%2017%3C/b%3E"));
	}

	@Test
	public void takesPaymentReport() throws Exception {
		Browser b = new Browser(HTTP);
		// The report is sent as a POST body, and %24 encodes '$'.
		String report = "action=payreport&%24DT_NR=771&wts.ACTION=cart.ORDERBET&%24ORDER_ID=9001";
		assertEquals("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>", b.request("POST", report));
		String packet = lastPacket(b);
		assertTrue(packet.contains("wts.ACCESS=passthru") && packet.contains("$DT_NR=771") && packet.contains("$ORDER_ID=9001"));
		// The servlet adds an order date of six digits and an order time of the form hh.mm.ss
		// before passing the report on.
		assertTrue(packet.matches("(?s).*\\$ORDER_DATE=\\d{6}\n.*\\$ORDER_TIME=\\d\\d\\.\\d\\d\\.\\d\\d\n.*"));
		server.stop();
		// Here dthost names an address other than the one the request comes from. The report is
		// refused: the reply is empty, nothing is passed to the engine, and a line is written to
		// the log named by logfilename.
		Server s = startJetty(HTTP + 3, "port", String.valueOf(ENGINE), "dthost", "127.0.0.9", "logfilename", "payreport");
		try {
			assertEquals("", new Browser(HTTP + 3).request("POST", report.replace("771", "772")));
			assertFalse(lastPacket(new Browser(HTTP + 3)).contains("$DT_NR=772"));
			String log = new String(Files.readAllBytes(Paths.get("target/log/payreport.log")), "ISO-8859-1");
			assertTrue(log.contains("S Debitech payment not OK") && log.contains("S remaddr=127.0.0.1"));
		} finally {
			s.stop();
			server.start();
		}
	}

	@Test
	public void fetchesXmlLayoutOnceAndFillsIt() throws Exception {
		Browser b = loggedIn();
		String page = b.get("wts.PAGE=h_xml");
		// On the first visit the servlet asks the engine for the layout and stores it under
		// target/layout, named by session id and layout name.
		assertTrue(lastPacket(b).contains("wts.XMLNAME=catalog\nwts.LAYOUT=get\n"));
		assertTrue(new File("target/layout/" + sessionId(b) + ".catalog").exists());
		assertTrue(page.contains("No catalog data yet") && page.contains("Browser NOK, OS MAC"));
		page = b.get("wts.PAGE=h_xml&%24CAT=2");
		// The stored file is used on the second visit, so the layout is not requested again.
		assertFalse(lastPacket(b).contains("wts.LAYOUT=get"));
		assertTrue(page.contains("<td>3</td><td>Sm&ouml;rkniv</td>") && page.contains("<td>4</td><td>Duk</td>"));
		assertFalse(page.contains("Kaffekopp") || page.contains("No catalog data yet"));
	}

	@Test
	public void drawsXmlGraphic() throws Exception {
		Browser b = loggedIn();
		String page = b.get("wts.PAGE=h_xml");
		assertTrue(lastPacket(b).contains("wts.XMLNAME=XMLGRAPHIC\nwts.LAYOUT=sales\n"));
		// The generated image's path is taken from the page and read from the webapp folder; a
		// positive width shows it is a readable PNG.
		Matcher m = Pattern.compile("<IMG SRC=\"(images/tmp/[^\"]+\\.png)\" ALT=\"sales\">").matcher(page);
		assertTrue(m.find());
		assertTrue(ImageIO.read(new File("src/main/webapp/" + m.group(1))).getWidth() > 0);
	}

	@Test
	public void rendersWmlPage() throws Exception {
		Browser b = loggedIn();
		String page = b.get("wts.PAGE=h_items.wml");
		assertTrue(b.contentType.startsWith("text/vnd.wap.wml"));
		// WML links escape '&' as &amp;, and prices here have no thousands separator.
		assertTrue(page.contains("<a href=\"us_pyra?wts.PAGE=h_items.wml&amp;n=Tekanna&amp;price=1249,00\" name=\"item(2)\">Tekanna 1249,00</a> (3)<br/>"));
		// $(item) stays as it is in the output.
		assertTrue(page.contains("Last chosen: $(item)"));
	}

	@Test
	public void countsRecordsOnDemand() throws Exception {
		Browser b = loggedIn();
		// use_dynacount together with dynacount_items sets the section's COUNT, so only two rows
		// appear; "off" goes back to all five.
		String page = b.get("wts.PAGE=h_items&use_dynacount=1&dynacount_items=2");
		assertTrue(lastPacket(b).contains("wts.SECTION=items\nwts.COMMAND=\nwts.DATABASE=items\nwts.INDEX=$ID\nwts.KEY=\nwts.COUNT=2\n"));
		assertEquals(2, page.split("<TD align=\"right\">").length - 1);
		page = b.get("wts.PAGE=h_items&use_dynacount=1&dynacount_items=off");
		assertEquals(5, page.split("<TD align=\"right\">").length - 1);
	}

	@Test
	public void sendsEveryValueAndTemplate() throws Exception {
		Browser b = loggedIn();
		// The two wts.PAGE(n) templates are scanned in one request. multivalue=$QTY keeps the
		// indexed $QTY fields, while the $CAT(n) values are sent as a single $CAT.
		b.get("wts.PAGE(1)=h_items&wts.PAGE(2)=h_xml&multivalue=%24QTY&%24QTY(1)=4&%24QTY(2)=5&%24CAT(1)=2&%24CAT(2)=3");
		String packet = lastPacket(b);
		assertTrue(packet.contains("$QTY(1)=4\n") && packet.contains("$QTY(2)=5\n"));
		assertTrue(packet.matches("(?s).*\n\\$CAT=[23]\n.*") && !packet.contains("$CAT(1)"));
		assertTrue(packet.contains("wts.SECTION=items\n") && packet.contains("wts.SECTION=catalog\n"));
	}

	@Test
	public void limitsSessionsUntilOneEnds() throws Exception {
		server.stop();
		// With maxsessions 1, a second login is refused until the first session is ended.
		Server s = startJetty(HTTP + 4, "port", String.valueOf(ENGINE), "maxsessions", "1");
		try {
			Browser first = new Browser(HTTP + 4), second = new Browser(HTTP + 4);
			assertTrue(login(first, "login", "anna", "secret").contains("Kaffekopp</A></TD>"));
			assertTrue(login(second, "login", "bob", "pw42").contains("showSys_STAT('0905;h_items'"));
			endSession(s, sessionId(first));
			assertTrue(login(second, "login", "bob", "pw42").contains("Kaffekopp</A></TD>"));
		} finally {
			s.stop();
			server.start();
		}
	}
}
