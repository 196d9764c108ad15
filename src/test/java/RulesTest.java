import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: framing and crypt, the reply's sections, number formats, attribute
// finding, IF branches, RECORD repetition, the NoDupl rules, the login decoding and the language files.
public class RulesTest {

	@BeforeClass
	public static void logger() {
		us_pyra.uLog = new UniLog("target/log", "rules", 0, "X");
	}

	@Test
	public void framingAndCrypt() throws Exception {
		us_pyra us = new us_pyra();
		// control char, then the frame length (body + 8) in seven digits, then the body
		assertEquals("\u0000" + "0000011" + "1\n\u00e5", sent(us, "1\n\u00e5", (char)0x00));
		// 0x02: each char plus the key's char, mod 256: '1'+'<'=109 'm', '\n'+'c'=109 'm', 229+'r'(114)=343-256=87 'W'
		assertEquals("\u0002" + "0000011" + "mmW", sent(us, "1\n\u00e5", (char)0x02));
		assertEquals("1\n\u00e5", received(us, "\u0000" + "0000011" + "1\n\u00e5"));
		assertEquals("1\n\u00e5", received(us, "\u0002" + "0000011" + "mmW"));
		// longer than the 8192-byte read buffer (read in two blocks) and the key: 2 + 900 * 11 = 9902 chars, frame 9910
		StringBuffer sb = new StringBuffer("2\n");
		for (int i = 0; i < 900; i++) sb.append("$N=\u00e5\u00e4\u00f6 \u00c5sa\n");
		String body = sb.toString();
		String frame = sent(us, body, (char)0x02);
		assertEquals("\u0002" + "0009910", frame.substring(0, 8));
		assertEquals(9910, frame.length());
		assertEquals(body, received(us, frame));
		// sendPacket: the query's packet of the given type, crypted (crypt is on by default); no socket, nothing sent
		UnikumData q = new UnikumData();
		q.addPar("a", "b");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		assertTrue(us.sendPacket(new Socket(), new DataOutputStream(bo), q, 1, "t"));
		frame = bo.toString("ISO-8859-1");
		assertEquals("\u0002" + "0000014", frame.substring(0, 8));
		assertEquals("1\na=b\n", received(us, frame));
		assertFalse(us.sendPacket(null, new DataOutputStream(new ByteArrayOutputStream()), q, 1, "t"));
		// receivePacket: the frame becomes the reply's packet; an empty stream is an error
		UnikumReply r = new UnikumReply(false);
		assertTrue(us.receivePacket(in("\u0000" + "0000023" + "0\nwts.STATUS=7\n"), r, false, null, "t"));
		assertTrue(r.parsePacket());
		assertEquals("7", r.find("wts.STATUS"));
		assertFalse(us.receivePacket(in(""), r, false, null, "t"));
		assertFalse(r.parsePacket());
	}

	// A session's end closes the shared socket where there is one; without one (KeepConnection=0) it ends quietly
	@Test
	public void closeDownWithoutSharedSocket() {
		UniAttach u = new UniAttach(1, "127.0.0.1", 1, 1, 0, 1000, false);
		u.closeDown();
		u.closeDown();
	}

	// A dispatch port that gives no port within the socket timeout
	@Test
	public void dispatchPortWithoutAnswer() throws Exception {
		try (ServerSocket engine = new ServerSocket(0)) {
			// without KeepConnection: the asking socket is closed
			assertFalse(new UniAttach(engine.getLocalPort(), "127.0.0.1", 1, 1, 0, 200, false).attachToHost());
			Socket asked = engine.accept();
			asked.setSoTimeout(2000);
			assertEquals(-1, asked.getInputStream().read());
			asked.close();
			// KeepConnection: the shared socket is free again for the next request
			UniAttach keep = new UniAttach(engine.getLocalPort(), "127.0.0.1", 1, 1, 0, 200, true);
			assertFalse(keep.attachToHost());
			Field busy = UniAttach.class.getDeclaredField("bBusy");
			busy.setAccessible(true);
			assertFalse(busy.getBoolean(null));
			keep.closeDown();
		}
	}

	@Test
	public void sectionsRecordsAndSelectionFields() {
		UnikumReply r = reply("0\nwts.STATUS=0\nwts.SECTION=A\nwts.COUNT=2\nwts.XMLNAME=lay\n"
			+ "wts.RECORD=1\n$F=a1\nwts.SELECT=$S=1\n"
			+ "wts.SECTION=B\nwts.COUNT=1\nwts.RECORD=1\n$F=b1\n$H=h1\nwts.SELECT=$S=9\nwts.RECORDEND=1\nwts.SECTIONEND=B\n"
			+ "$K=k1\nwts.SELECT=$S=2\nwts.RECORDEND=1\n"
			+ "wts.RECORD=2\n$F=a2\n$L=l2\nwts.RECORDEND=2\nwts.SECTIONEND=A\n");
		assertEquals(0, r.getType());
		r.find_SectionInit("A");
		// B's record is not one of A's
		assertEquals(2, r.getSectionRecordCount());
		// ix 0: the section's own params, which end at the first record
		assertEquals("2", r.findinRecord("wts.COUNT", 0));
		assertEquals("lay", r.findinRecord("wts.XMLNAME", 0));
		assertEquals("", r.findinRecord("$F", 0));
		assertEquals("a1", r.findinRecord("$F", 1));
		// record 1 goes on after the nested section, whose fields it does not see
		assertEquals("k1", r.findinRecord("$K", 1));
		assertEquals("", r.findinRecord("$H", 1));
		assertEquals("", r.findinRecord("$L", 1));
		assertEquals("a2", r.findinRecord("$F", 2));
		assertEquals("", r.findinRecord("$F", 3));
		assertEquals("$S=1;$S=2;", selections(r, 1));
		assertEquals("", selections(r, 2));
		// another section is read without changing the current one
		assertEquals("h1", r.findRecordInSection("B", "$H", 1));
		assertEquals("a2", r.findinRecord("$F", 2));
		r.find_SectionInit("B");
		assertEquals(1, r.getSectionRecordCount());
		assertEquals("1", r.findinRecord("wts.COUNT", 0));
		assertEquals("b1", r.findinRecord("$F", 1));
		assertEquals("$S=9;", selections(r, 1));
		r.find_SectionInit("NONE");
		assertEquals(0, r.getSectionRecordCount());
		assertEquals("", r.findinRecord("$F", 1));
	}

	@Test
	public void formatVariableCodes() {
		UnikumReply r = new UnikumReply(false);
		assertEquals("1234,50", r.formatVariable("1234.5", codes(".2")));
		assertEquals("1 234 567,25", r.formatVariable("1234567.25", codes(",")));
		assertEquals("1 234,50", r.formatVariable("1234.5", codes(",.2")));
		assertEquals("1235", r.formatVariable("1234.56", codes(".")));
		assertEquals("abc", r.formatVariable("abc", codes(".2")));
		assertEquals("1234.5", r.formatVariable("1234.5", codes("x")));
	}

	@Test
	public void uniTagFindsWholeAttributes() {
		UniTag p = new UniTag();
		// case-insensitive, and not the "src=" inside title's value
		String t = "<A title=\"src=bad\" SRC=\"good\" x>";
		assertTrue(p.getPos(t, "src"));
		assertEquals("good", t.substring(p.iStartData, p.iEndData));
		assertEquals("\"good\"", t.substring(p.iStart, p.iEnd));
		assertTrue(p.bFnutt);
		// not the tail of datasrc
		t = "<IMG datasrc='no' src=yes>";
		assertTrue(p.getPos(t, "src"));
		assertEquals("yes", t.substring(p.iStartData, p.iEndData));
		assertFalse(p.bFnutt);
		assertFalse(p.getPos("<IMG datasrc=\"no\" srcset=\"a\">", "src"));
		assertFalse(p.getPos("<A href=\"x\">", "name"));
		// the callers put a new value between iStart and iEnd, in double quotes when bFnutt
		assertEquals("x y|<A href=\"N\" b=1>", rebuilt("<A href=\"x y\" b=1>", "href"));
		assertEquals("x y|<A href='N' b=1>", rebuilt("<A href='x y' b=1>", "href"));
		assertEquals("x|<A href=N b=1>", rebuilt("<A href=x b=1>", "href"));
	}

	@Test
	public void ifElseifElseNesting() throws Exception {
		UnikumReply r = reply("0\nwts.STATUS=0\nwts.SECTION=S\nwts.COUNT=4\n"
			+ "wts.RECORD=1\n$A=1\n$B=x\nwts.RECORDEND=1\n"
			+ "wts.RECORD=2\n$A=1\nwts.RECORDEND=2\n"
			+ "wts.RECORD=3\n$A=2\n$B=x\nwts.RECORDEND=3\n"
			+ "wts.RECORD=4\n$A=2\nwts.RECORDEND=4\nwts.SECTIONEND=S\n");
		String t = "<SECTION name=\"S\" count=\"-1\"><RECORD >(<IF src=\"$A\" value=\"1\">one<IF src=\"$B\">+in<ELSE>-in</IF>"
			+ "<ELSEIF src=\"$B\">two<ELSE>else<IF src=\"$B\">+in<ELSE>-in</IF></IF>)</RECORD></SECTION>";
		// 1: IF taken, ELSEIF's true condition ignored; 2: inner ELSE; 3: ELSEIF, the inner IF and ELSE of false
		// branches print nothing; 4: ELSE when nothing else is taken
		assertEquals("(one+in)(one-in)(two)(else-in)", render(t, r));
	}

	@Test
	public void scanAsksOnlyTheChosenBranchsFields() throws Exception {
		String t = "<SECTION name=\"S\" count=\"1\"><RECORD ><IF src=\"$A\" value=\"1\">$X"
			+ "<ELSEIF src=\"$A\" value=\"2\">$Y<ELSE>$Z</IF></RECORD></SECTION>";
		assertEquals("$A $Y", retfields(t, "2"));
		assertEquals("$A $Z", retfields(t, "3"));
		// $A is not in the request: the branch is unknown, every branch's fields are asked for
		assertEquals("$A $X $Y $Z", retfields(t, null));
	}

	@Test(timeout = 10000)
	public void recordRepetition() throws Exception {
		UnikumReply r = reply("0\nwts.STATUS=0\nwts.SECTION=S\nwts.COUNT=3\n"
			+ "wts.RECORD=1\n$F=a\nwts.RECORDEND=1\nwts.RECORD=2\n$F=b\nwts.RECORDEND=2\n"
			+ "wts.RECORD=3\n$F=c\nwts.RECORDEND=3\nwts.SECTIONEND=S\n");
		String t = "<SECTION name=\"S\" count=\"2\"><RECORD >[$F]<RECIX>;</RECORD></SECTION>|"
			+ "<SECTION name=\"S\" count=\"-1\"><RECORD ><A href=\"p?i=$RECIX\">$F</A></RECORD></SECTION>|"
			+ "<SECTION name=\"S\" count=\"5\"><RECORD >[$F]<RECIX>;</RECORD></SECTION>";
		// count 2 stops after two records, -1 takes all, 5 stops at the last record there is
		assertEquals("a1;b2;|<A href=\"p?i=1\">a</A><A href=\"p?i=2\">b</A><A href=\"p?i=3\">c</A>|a1;b2;c3;", render(t, r));
	}

	// $RECIX beside a field in NAME: the field keeps its value and encoding
	@Test
	public void nameWithRecixAndAField() throws Exception {
		UnikumReply r = reply("0\nwts.STATUS=0\nwts.SECTION=S\nwts.COUNT=2\n"
			+ "wts.RECORD=1\n$F=a b\nwts.RECORDEND=1\nwts.RECORD=2\n$F=c\nwts.RECORDEND=2\nwts.SECTIONEND=S\n");
		String t = "<SECTION name=\"S\" count=\"-1\"><RECORD ><META name=\"m$RECIX.$F\" content=\"x\"><DIV name=\"d$RECIX.$F\">.</DIV></RECORD></SECTION>";
		assertEquals("<META name=\"m1.a%20b\" content=\"x\"><DIV name=\"d1.a%20b\">.</DIV><META name=\"m2.c\" content=\"x\"><DIV name=\"d2.c\">.</DIV>", render(t, r));
	}

	// A language tag that is not closed is left as it is
	@Test(timeout = 10000)
	public void langTagWithoutClosingBracket() throws Exception {
		assertEquals("<P title=\"['open\">text</P>", render("<P title=\"['open\">text</P>", new UnikumReply(false)));
	}

	@Test
	public void noDuplRules() {
		UnikumData d = new UnikumData();
		d.addParNoDupl("a", "1");
		d.addParNoDupl("a", "2");
		d.setParNoDupl("b", "1");
		d.addPar("a", "3");
		d.setParNoDupl("a", "4");
		assertEquals("0\na=4\nb=1\na=3\n", d.buildPacket(0));
		UnikumData e = new UnikumData();
		e.addPar("r", "$A");
		e.addPar("x", "1");
		e.addPar("r", "$B");
		e.addParNoDuplDataFromIx("r", "$A", 1);	// $A stands before ix 1: appended
		e.addParNoDuplDataFromIx("r", "$B", 2);	// $B stands at ix 2: not
		e.addParNoDuplDataFromIx("r", "$C", 0);	// other value: appended
		e.addParNoDuplDataFromIx("q", "$B", 0);	// other name: appended
		assertEquals("0\nr=$A\nx=1\nr=$B\nr=$A\nr=$C\nq=$B\n", e.buildPacket(0));
	}

	@Test
	public void decryptLogin() throws Exception {
		us_pyra us = new us_pyra();
		Method m = us_pyra.class.getDeclaredMethod("decryptLogin", String.class);
		m.setAccessible(true);
		// "\u00c5z~1", n=4: 197 kept; 'z'+(4-4%2=4)=126 '~'; '~'+(4-4%3=3)=129>126 -> 34; '1'+(4-4%4=4)=53 '5'
		assertEquals("\u00c5z~1", m.invoke(us, "&#197;~&#034;5"));
	}

	@Test
	public void loadLanguage() throws Exception {
		File dir = Files.createTempDirectory("rules").toFile();
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "hk_l_xx.usp")), "ISO-8859-1");
		w.write("// title = [not a text]\r\nhello = [Hej du]\r\n  bye=[ Hej d\u00e5 ]\r\ncharset = [ISO-8859-1]\r\n");
		w.close();
		us_pyra us = new us_pyra();
		Method m = us_pyra.class.getDeclaredMethod("loadLanguage", String.class, String.class, String.class, String.class);
		m.setAccessible(true);
		Hashtable h = (Hashtable)m.invoke(us, "xx", "localhost", dir.getPath() + File.separator, "");
		assertEquals(3, h.size());
		assertEquals("Hej du", h.get("hello"));
		assertEquals("Hej d\u00e5", h.get("bye"));
		assertEquals("ISO-8859-1", h.get("charset"));
		// no file: no table, the pages keep their own texts
		assertNull(m.invoke(us, "yy", "localhost", dir.getPath() + File.separator, ""));
		new File(dir, "hk_l_xx.usp").delete();
		dir.delete();
	}

	private static String sent(us_pyra us, String body, char c) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		assertTrue(us.send(new DataOutputStream(bo), body, c, "t"));
		return bo.toString("ISO-8859-1");
	}

	private static DataInputStream in(String frame) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(frame.getBytes("ISO-8859-1")));
	}

	private static String received(us_pyra us, String frame) throws Exception {
		return us.receive(in(frame), false, null, "t");
	}

	private static UnikumReply reply(String body) {
		UnikumReply r = new UnikumReply(false);
		r.setPacket(body);
		assertTrue(r.parsePacket());
		return r;
	}

	// the callers' loop over a record's selection fields
	private static String selections(UnikumReply r, int rec) {
		StringBuffer sb = new StringBuffer();
		int ix = 0;
		while ((ix = r.thereIsASelectionField(ix + 1, rec)) > 0) sb.append(r.getSelectionField(ix)).append(';');
		return sb.toString();
	}

	private static Vector codes(String code) {
		Vector v = new Vector();
		v.addElement(code);
		return v;
	}

	private static String rebuilt(String t, String attribute) {
		UniTag p = new UniTag();
		assertTrue(p.getPos(t, attribute));
		return t.substring(p.iStartData, p.iEndData) + "|" + t.substring(0, p.iStart) + (p.bFnutt ? "\"N\"" : "N") + t.substring(p.iEnd);
	}

	private static HttpSession session() {
		final HashMap<String, Object> m = new HashMap<String, Object>();
		return (HttpSession)Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class}, (o, md, a) -> {
			String n = md.getName();
			if (n.equals("getAttribute")) return m.get(a[0]);
			if (n.equals("setAttribute")) m.put((String)a[0], a[1]);
			if (n.equals("removeAttribute")) m.remove(a[0]);
			return n.equals("getId") ? "rules" : null;
		});
	}

	private static UniString template(String t) {
		UniString in = new UniString(t.length());
		in.append(t);
		return in;
	}

	private static String render(String t, UnikumReply r) throws Exception {
		UnikumParse up = new UnikumParse(false, "sv", "", false);
		StringWriter sw = new StringWriter();
		up.m_out = new PrintWriter(sw);
		up.m_sHtmlTemplate = "rules.htm";
		assertTrue(up.parsePage("localhost", "", r, template(t), "0", session(), false));
		up.m_out.flush();
		return sw.toString();
	}

	private static String retfields(String t, String a) throws Exception {
		UnikumData q = new UnikumData();
		if (a != null) q.addPar("$A", a);
		assertTrue(new UnikumParse(false, "sv", "", false).scanPage(q, template(t), session(), false));
		StringBuffer sb = new StringBuffer();
		for (String line : q.buildPacket(1).split("\n"))
			if (line.startsWith("wts.RETFIELD=")) sb.append(' ').append(line.substring(13));
		return sb.toString().trim();
	}
}
