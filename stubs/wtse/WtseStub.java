// WtseStub: a stand-in for the Unikum engine (WTSE), which can't be had here.
//
// It listens where the servlet us_pyra expects the engine and answers its frames, computing every
// answer from the packet received and from the small data files in its data folder:
// - users: name, password, language (tab-separated, first line the column names);
// - one file a database, named as wts.DATABASE: a line of field names ($ID, $NAME ...), then a
//   line a record, tab-separated;
// - <name>.xsl: the layout sent for an xml section named <name>.
//
// Start (from the project folder, with the project's classes compiled to target/classes):
//   java -Dfile.encoding=ISO-8859-1 -cp target/classes stubs/wtse/WtseStub.java <port> <mode> [datadir]
// mode multi: dispatch port <port> writes the data port's number and closes;
// mode keep: dispatch port <port> keeps the connection and answers each "CMD:P     " with
//   "PORT:" and the data port's number;
// mode single: the frames go straight to <port>.
// The data port is <port>+2 (multi, keep), the service port <port>+1 (all modes).
//
// A frame: one control character, the frame's total length in 7 digits (the 8-character header
// included), then the body. 0x00 a plain packet, 0x02 one encrypted with UniCrypt, answered in
// kind; 0x04 (w_wtscom) and 0x08 (b_betacom) a body of N 'W', answered with N 'X'.
//
// Status codes in wts.STATUS: 0 done; 101 wrong user name or password; 102 register: the name is
// taken; 103 pwrecover/updateuser: unknown user; 110 an action the stand-in does not know.
// Reply type 4 (status 120): the session is not logged in; type 3 (status 130): a section names a
// database (or a layout) that has no file. A query without wts.SESSION or wts.END, or with a line
// that is not name=value (a value held a line break), gets an empty body.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class WtseStub
{
	static final String KEY = "<crypt-key>";
	static final String ENC = "ISO-8859-1";

	static int m_iPort;
	static String m_sMode;
	static String m_sDataDir;

	static Hashtable m_hUsers = new Hashtable();		// name -> {password, language}
	static Hashtable m_hSessions = new Hashtable();		// session id -> user name
	static Hashtable m_hActions = new Hashtable();		// action -> Integer packets served
	static Vector m_vLog = new Vector();
	static Vector m_vLogBackup = new Vector();
	static Vector m_vDumps = new Vector();				// {time, session, action, body}, newest first
	static int m_iPackets = 0;

	public static void main(String[] args) throws Exception {
		m_iPort = Integer.parseInt(args[0]);
		m_sMode = args[1];
		m_sDataDir = args.length > 2 ? args[2] : "stubs/wtse/data";
		Vector users = readTable("users");
		for (int i = 1; i < users.size(); i++) {
			String[] u = (String[])users.elementAt(i);
			m_hUsers.put(u[0], new String[] { u[1], u[2] });
		}
		listen(m_iPort + 1, 'S');
		if (m_sMode.equals("single")) {
			listen(m_iPort, 'D');
		} else {
			listen(m_iPort + 2, 'D');
			listen(m_iPort, m_sMode.equals("keep") ? 'K' : 'M');
		}
		System.out.println("WTSE stand-in listening on " + m_iPort + " (" + m_sMode + ")");
	}

	// One thread accepts on the port; each connection is handled in a thread of its own.
	static void listen(int port, final char kind) throws Exception {
		final ServerSocket server = new ServerSocket(port);
		new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								try {
									serve(s, kind);
								} catch (Exception e) {
									System.out.println("connection: " + e);
								}
								try {
									s.close();
								} catch (Exception e) {
								}
							}
						}.start();
					} catch (Exception e) {
						System.out.println("accept: " + e);
					}
				}
			}
		}.start();
	}

	static void serve(Socket s, char kind) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String dataPort = String.valueOf(m_iPort + 2);
		if (kind == 'M') {
			out.write(dataPort.getBytes(ENC));
		} else if (kind == 'K') {
			// each "CMD:P     " (10 bytes) gets an answer, until the servlet closes the connection
			byte[] cmd = new byte[10];
			while (in.read() != -1) {
				in.readFully(cmd, 1, 9);
				out.write(("PORT:" + dataPort).getBytes(ENC));
			}
		} else if (kind == 'S') {
			// a service request is a header alone; a dump request holds the dump's number in the
			// place of the first length digit
			byte[] head = new byte[8];
			in.readFully(head);
			out.write(frame((char)0, service(new String(head, ENC))).getBytes(ENC));
		} else {
			byte[] head = new byte[8];
			in.readFully(head);
			char c = (char)(head[0] & 0xFF);
			byte[] body = new byte[Integer.parseInt(new String(head, 1, 7, ENC)) - 8];
			in.readFully(body);
			String text = new String(body, ENC);
			if (c == 0x04 || c == 0x08) {
				out.write(frame(c, text.replaceAll(".", "X")).getBytes(ENC));
			} else {
				if (c == 0x02) text = new UniCrypt().decrypt(KEY, text);
				out.write(frame(c, packet(text)).getBytes(ENC));
			}
		}
		out.flush();
	}

	static String frame(char c, String body) {
		String len = "000000" + (body.length() + 8);
		if (c == 0x02) body = new UniCrypt().encrypt(KEY, body);
		return c + len.substring(len.length() - 7) + body;
	}

	// ---- the packets

	static String packet(String body) throws Exception {
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
		Vector names = new Vector();
		Vector values = new Vector();
		boolean readable = true;	// false when a value held a line break, so a line has no '='
		String[] lines = body.split("\n");
		for (int i = 1; i < lines.length; i++) {
			int ix = lines[i].indexOf('=');
			if (ix < 0) {
				readable = false;
				continue;
			}
			names.addElement(lines[i].substring(0, ix));
			values.addElement(lines[i].substring(ix + 1));
		}
		String session = find(names, values, "wts.SESSION");
		String action = find(names, values, "wts.ACTION");
		if (action == null) action = "";
		synchronized (m_vDumps) {
			m_vDumps.insertElementAt(new String[] { time, session, action, body }, 0);
			if (m_vDumps.size() > 9) m_vDumps.removeElementAt(9);
		}
		synchronized (m_hActions) {
			m_iPackets++;
			Integer n = (Integer)m_hActions.get(action);
			m_hActions.put(action, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		}
		String reply = readable ? answer(names, values, session, action) : "";
		// every reply but the empty one has wts.STATUS on its second line
		String status = reply.length() == 0 ? "unreadable" : "type " + reply.charAt(0) + " status " + reply.split("\n")[1].substring(11);
		String line = time + " " + session + " " + (action.length() == 0 ? "-" : action) + " " + status;
		m_vLog.addElement(line);
		System.out.println(line);
		return reply;
	}

	static String answer(Vector names, Vector values, String session, String action) throws Exception {
		UnikumData reply = new UnikumData();
		reply.setInit(0);
		if (session == null || find(names, values, "wts.END") == null) return "";
		boolean loginFamily = action.equals("login") || action.equals("loginoffice") || action.equals("loginsell")
			|| action.equals("loginguest") || action.equals("register") || action.equals("pwrecover") || action.equals("updateuser");
		// logout is let through too: it forgets the session, whether logged in or not
		if (!loginFamily && !action.equals("logout") && !m_hSessions.containsKey(session)
				&& !"passthru".equals(find(names, values, "wts.ACCESS"))) {
			reply.addPar("wts.STATUS", "120");	// not logged in
			return reply.buildPacket(4);
		}

		// the sections, answered flat in the order they close
		UnikumData sections = new UnikumData();
		sections.setInit(0);
		Stack stack = new Stack();
		for (int i = 0; i < names.size(); i++) {
			String name = (String)names.elementAt(i);
			String value = (String)values.elementAt(i);
			if (name.equals("wts.SECTION")) {
				Hashtable sec = new Hashtable();
				sec.put("wts.SECTION", value);
				sec.put("fields", new Vector());
				stack.push(sec);
			} else if (stack.empty()) {
				continue;
			} else if (name.equals("wts.SECTIONEND")) {
				if (!section((Hashtable)stack.pop(), sections)) {
					reply.addPar("wts.STATUS", "130");	// no such database
					return reply.buildPacket(3);
				}
			} else if (name.equals("wts.RETFIELD")) {
				((Vector)((Hashtable)stack.peek()).get("fields")).addElement(value);
			} else if (name.equals("wts.DATABASE") || name.equals("wts.INDEX") || name.equals("wts.KEY")
					|| name.equals("wts.COUNT") || name.equals("wts.XMLNAME") || name.equals("wts.LAYOUT")) {
				((Hashtable)stack.peek()).put(name, value);
			}
		}

		String user = find(names, values, "login_NAME");
		String pass = find(names, values, "login_PASSWORD");
		String[] known = user == null ? null : (String[])m_hUsers.get(user);
		String status = "0";
		String lang = null;
		if (action.equals("login") || action.equals("loginoffice") || action.equals("loginsell")) {
			if (known != null && known[0].equals(pass)) lang = known[1];
			else status = "101";
		} else if (action.equals("loginguest")) {
			if (user == null) user = "guest";
			lang = known != null ? known[1] : "sv";
		} else if (action.equals("register")) {
			lang = find(names, values, "$13065");
			if (lang == null || lang.length() == 0) lang = "sv";
			synchronized (m_hUsers) {
				if (user == null || m_hUsers.containsKey(user)) {
					status = "102";
					lang = null;
				} else {
					m_hUsers.put(user, new String[] { pass == null ? "" : pass, lang });
				}
			}
		} else if (action.equals("pwrecover") || action.equals("updateuser")) {
			if (known == null) status = "103";
		} else if (action.equals("logout")) {
			m_hSessions.remove(session);
		} else if (action.length() > 0 && !action.equals("cart.ORDERBET")) {
			status = "110";
		}
		reply.addPar("wts.STATUS", status);
		if (lang != null) {
			m_hSessions.put(session, user);
			// $22448 stands among the section's own parameters too: us_pyra reads it with
			// findRecordInSection("lang", "$22448", 0), and record 0 is the section's own part
			reply.addPar("wts.SECTION", "lang");
			reply.addPar("wts.COUNT", "1");
			reply.addPar("$22448", lang);
			reply.addPar("wts.RECORD", "1");
			reply.addPar("$22448", lang);
			reply.addPar("wts.RECORDEND", "1");
			reply.addPar("wts.SECTIONEND", "lang");
		}
		return reply.buildPacket(0) + sections.buildPacket(0).substring(2);
	}

	// Appends the section's answer to reply; false when its database (or layout) has no file.
	static boolean section(Hashtable sec, UnikumData reply) throws Exception {
		String name = (String)sec.get("wts.SECTION");
		String database = get(sec, "wts.DATABASE");
		String index = get(sec, "wts.INDEX");
		String key = get(sec, "wts.KEY");
		String count = get(sec, "wts.COUNT");
		String xmlName = get(sec, "wts.XMLNAME");
		String layout = get(sec, "wts.LAYOUT");
		Vector fields = (Vector)sec.get("fields");

		Vector table = new Vector();
		table.addElement(new String[0]);
		if (database.length() > 0) table = readTable(database);
		if (table == null) return false;
		String[] head = (String[])table.elementAt(0);
		int ixIndex = -1;
		for (int f = 0; f < head.length; f++) if (head[f].equals(index)) ixIndex = f;
		int max = count.length() == 0 ? -1 : Integer.parseInt(count);
		Vector records = new Vector();
		for (int r = 1; r < table.size() && (max < 0 || records.size() < max); r++) {
			String[] rec = (String[])table.elementAt(r);
			if (key.length() == 0 || (ixIndex >= 0 && key.equals(rec[ixIndex]))) records.addElement(rec);
		}

		reply.addPar("wts.SECTION", name);
		reply.addPar("wts.COUNT", String.valueOf(records.size()));
		if (xmlName.equals("XMLGRAPHIC")) {
			StringBuffer xml = new StringBuffer("<graphic title=\"").append(xml(layout)).append("\">");
			for (int r = 0; r < records.size(); r++) {
				String[] rec = (String[])records.elementAt(r);
				xml.append("<bar label=\"").append(xml(rec[0])).append("\" value=\"").append(xml(rec[1])).append("\"/>");
			}
			reply.addPar("wts.XMLDATA", xml.append("</graphic>").toString());
		} else if (xmlName.length() > 0) {
			if (layout.equals("get")) {
				Vector xsl = readLines(xmlName + ".xsl");
				if (xsl == null) return false;
				StringBuffer sb = new StringBuffer();
				for (int l = 0; l < xsl.size(); l++) sb.append(xsl.elementAt(l)).append(' ');
				reply.addPar("wts.XMLNAME", xmlName);
				reply.addPar("wts.LAYOUT", sb.toString());
			}
			StringBuffer xml = new StringBuffer("<").append(xmlName).append(">");
			for (int r = 0; r < records.size(); r++) {
				String[] rec = (String[])records.elementAt(r);
				xml.append("<record>");
				for (int f = 0; f < head.length; f++)
					xml.append("<field name=\"").append(xml(head[f])).append("\">").append(xml(rec[f])).append("</field>");
				xml.append("</record>");
			}
			reply.addPar("wts.XMLDATA", xml.append("</").append(xmlName).append(">").toString());
		}
		for (int r = 0; r < records.size(); r++) {
			String[] rec = (String[])records.elementAt(r);
			reply.addPar("wts.RECORD", String.valueOf(r + 1));
			for (int i = 0; i < fields.size(); i++) {
				for (int f = 0; f < head.length; f++) if (head[f].equals(fields.elementAt(i))) reply.addPar(head[f], rec[f]);
			}
			if (ixIndex >= 0) reply.addPar("wts.SELECT", index + "=" + rec[ixIndex]);
			reply.addPar("wts.RECORDEND", String.valueOf(r + 1));
		}
		reply.addPar("wts.SECTIONEND", name);
		return true;
	}

	// ---- the service port: every answer from the stand-in's own state

	static String service(String header) {
		StringBuffer sb = new StringBuffer();
		char c = header.charAt(0);
		if (c == '0') {
			sb.append("mode=").append(m_sMode).append('\n');
			if (m_sMode.equals("single")) {
				sb.append("port=").append(m_iPort).append('\n');
			} else {
				sb.append("dispatch port=").append(m_iPort).append('\n');
				sb.append("data port=").append(m_iPort + 2).append('\n');
			}
			sb.append("service port=").append(m_iPort + 1).append('\n');
			sb.append("packets served=").append(m_iPackets).append('\n');
			sb.append("sessions logged in=").append(m_hSessions.size()).append('\n');
		} else if (c == '1') {
			synchronized (m_vLog) {
				sb.append(m_vLog.size()).append(" log lines\n");
				for (int i = 0; i < m_vLog.size(); i++) sb.append(m_vLog.elementAt(i)).append('\n');
			}
		} else if (c == '7') {
			synchronized (m_vLog) {
				int n = m_vLog.size();
				m_vLogBackup.addAll(m_vLog);
				m_vLog.removeAllElements();
				sb.append(n).append(" log lines moved to the backup, which holds ").append(m_vLogBackup.size()).append('\n');
			}
		} else if (c == '2') {
			synchronized (m_hSessions) {
				sb.append(m_hSessions.size()).append(" sessions logged in\n");
				for (Enumeration e = m_hSessions.keys(); e.hasMoreElements(); ) {
					String id = (String)e.nextElement();
					sb.append(id).append(' ').append(m_hSessions.get(id)).append('\n');
				}
			}
		} else if (c == '3') {
			synchronized (m_hActions) {
				sb.append(m_iPackets).append(" packets served\n");
				for (Enumeration e = m_hActions.keys(); e.hasMoreElements(); ) {
					String action = (String)e.nextElement();
					sb.append(action.length() == 0 ? "-" : action).append(' ').append(m_hActions.get(action)).append('\n');
				}
			}
		} else if (c == '4') {
			synchronized (m_vDumps) {
				for (int i = 0; i < m_vDumps.size(); i++) {
					String[] d = (String[])m_vDumps.elementAt(i);
					sb.append(i + 1).append(' ').append(d[0]).append(' ').append(d[1]).append(' ').append(d[2].length() == 0 ? "-" : d[2]).append('\n');
				}
			}
		} else if (c == '5') {
			int n = header.charAt(1) - '0';
			synchronized (m_vDumps) {
				if (n >= 1 && n <= m_vDumps.size()) sb.append(((String[])m_vDumps.elementAt(n - 1))[3]);
				else sb.append("no dump ").append(n).append(": ").append(m_vDumps.size()).append(" dumps kept\n");
			}
		}
		return sb.toString();
	}

	// ---- helpers

	static String find(Vector names, Vector values, String name) {
		int i = names.indexOf(name);
		return i < 0 ? null : (String)values.elementAt(i);
	}

	static String get(Hashtable sec, String name) {
		String s = (String)sec.get(name);
		return s == null ? "" : s;
	}

	// The data file's lines, null when there is no such file.
	static Vector readLines(String name) throws Exception {
		File f = new File(m_sDataDir, name);
		if (!f.isFile()) return null;
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), ENC));
		Vector lines = new Vector();
		String line;
		while ((line = r.readLine()) != null) lines.addElement(line);
		r.close();
		return lines;
	}

	// A tab-separated file: the field names, then a record a line (empty lines skipped).
	static Vector readTable(String name) throws Exception {
		Vector lines = readLines(name);
		if (lines == null) return null;
		Vector table = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			if (line.length() > 0) table.addElement(line.split("\t", -1));
		}
		return table;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
