/*
 * Parses a reply packet into the inherited name and value lists and finds values by section and
 * record position. setPacket and parsePacket must run before any lookup, and find_SectionInit
 * chooses the current section that findinRecord, getSectionRecordCount and the selection methods
 * read. Layouts carried in the packet are written to per-session files for LDProcessor.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringTokenizer;
import java.util.Vector;

// Svaret ifrån WTSE: wts.STATUS överst, sektioner från wts.SECTION=namn till wts.SECTIONEND=namn,
// sektionens egna parametrar före första posten, poster från wts.RECORD till wts.RECORDEND.

public class UnikumReply extends UnikumData
{
	private String m_sSessionId;
	private boolean m_bSSL;
	private String m_sPacket = "";
	/**
	 * Set by setPacketERROR and cleared by setPacket; while set, parsePacket fails.
	 */
	private boolean m_bError = false;
	private int m_iType = -1;

	// Aktuell sektion
	private int m_iSecStart = -1;
	private int m_iSecEnd = -1;
	/**
	 * Indexes of the wts.RECORD entries at the current section's own depth; m_iSecEnd is its
	 * wts.SECTIONEND index, -1 when the section is missing.
	 */
	private Vector m_vRecords = new Vector();

	public UnikumReply(String sessionId, boolean bSSL) {
		m_sSessionId = sessionId;
		m_bSSL = bSSL;
	}

	public UnikumReply(boolean bSSL) {
		this(null, bSSL);
	}

	public void setPacket(String sPacket) {
		m_sPacket = sPacket;
		m_bError = false;
	}

	public void setPacketERROR() {
		m_bError = true;
	}

	public int getType() {
		return m_iType;
	}

	// Läser paketet till parametrar. Falskt om paketet är felaktigt eller tomt.
	public boolean parsePacket() {
		// The type is the single leading digit: "3\nwts.STATUS=0" gives type 3.
		if (m_bError || m_sPacket == null || m_sPacket.length() == 0 || !Character.isDigit(m_sPacket.charAt(0))) return false;
		m_iType = m_sPacket.charAt(0) - '0';
		// Fresh lists, so parsing again does not add to earlier parameters.
		setInit(0);
		String sXmlName = "";
		StringTokenizer st = new StringTokenizer(m_sPacket.substring(1), "\r\n");
		while (st.hasMoreTokens()) {
			String row = st.nextToken();
			// Split at the first '=', so a value may itself hold '='; rows without one and empty
			// lines are skipped.
			int ix = row.indexOf('=');
			if (ix < 0) continue;
			String name = row.substring(0, ix);
			String value = row.substring(ix + 1);
			addPar(name, value);
			// A layout is saved only after a wts.XMLNAME in the same section, for a known session,
			// and not when its value is "get".
			if (name.equals("wts.SECTION")) sXmlName = "";
			else if (name.equals("wts.XMLNAME")) sXmlName = value;
			else if (name.equals("wts.LAYOUT") && m_sSessionId != null && sXmlName.length() > 0 && !value.equals("get")) saveLayout(sXmlName, value);
		}
		return true;
	}

	// Sparar layouten där UnikumParse.hasLayout letar efter den
	private void saveLayout(String sName, String sLayout) {
		// Same path that LDProcessor.transform reads: layout directory, session id, '.', name.
		File f = new File(new StringBuffer(us_pyra.m_sTmpLayoutPath).append(us_pyra.m_fileSep).append(m_sSessionId).append(".").append(sName).toString());
		try {
			f.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(f);
			fw.write(sLayout);
			fw.close();
		} catch (IOException e) {
			us_pyra.uLog.Log("X", "UnikumReply.saveLayout: " + e.getMessage());
		}
	}

	public void find_SectionInit(String sSection) {
		m_vRecords = new Vector();
		m_iSecStart = sectionStart(sSection);
		m_iSecEnd = m_iSecStart < 0 ? -1 : sectionEnd(m_iSecStart, m_vRecords);
	}

	public String findinRecord(String field, int ix) {
		int i = findPos(m_iSecStart, m_iSecEnd, m_vRecords, field, ix, 0);
		return i < 0 ? "" : (String)m_vValues.elementAt(i);
	}

	public int getSectionRecordCount() {
		return m_vRecords.size();
	}

	public String findRecordInSection(String sSection, String field, int ix) {
		Vector recs = new Vector();
		int start = sectionStart(sSection);
		int end = start < 0 ? -1 : sectionEnd(start, recs);
		int i = findPos(start, end, recs, field, ix, 0);
		return i < 0 ? "" : (String)m_vValues.elementAt(i);
	}

	// Position (1..) för första urvalsfältet från och med iFrom i post rec, 0 om inget finns
	public int thereIsASelectionField(int iFrom, int rec) {
		if (rec < 1) return 0;
		// iFrom and the result are 1-based: a wts.SELECT at index 14 returns 15,
		// getSelectionField(15) reads it, and the next search starts at 16. Record 0 is never
		// searched and a miss gives 0.
		return findPos(m_iSecStart, m_iSecEnd, m_vRecords, "wts.SELECT", rec, iFrom - 1) + 1;
	}

	public String getSelectionField(int pos) {
		return (String)m_vValues.elementAt(pos - 1);
	}

	private int sectionStart(String sSection) {
		for (int i = 0; i < m_vNames.size(); i++) {
			if (m_vNames.elementAt(i).equals("wts.SECTION") && m_vValues.elementAt(i).equals(sSection)) return i;
		}
		return -1;
	}

	// Sektionens slut; vRecords får positionerna för sektionens egna poster
	private int sectionEnd(int start, Vector vRecords) {
		int depth = 0;
		for (int i = start + 1; i < m_vNames.size(); i++) {
			String name = (String)m_vNames.elementAt(i);
			// depth skips nested sections: for SECTION a, RECORD, SECTION b, RECORD, SECTIONEND,
			// SECTIONEND only the first RECORD belongs to a.
			if (name.equals("wts.SECTION")) depth++;
			else if (name.equals("wts.SECTIONEND") && depth-- == 0) return i;
			else if (depth == 0 && name.equals("wts.RECORD")) vRecords.addElement(new Integer(i));
		}
		// Without its wts.SECTIONEND a section runs to the end of the list.
		return m_vNames.size();
	}

	// Fältets position i post ix (0: sektionens egna parametrar), från och med iFrom; -1 om det saknas
	private int findPos(int start, int end, Vector vRecords, String field, int ix, int iFrom) {
		if (start < 0 || ix < 0 || ix > vRecords.size()) return -1;
		// Starts after the wts.SECTION entry for ix 0, else after the ix-th wts.RECORD entry.
		int i = ix == 0 ? start + 1 : ((Integer)vRecords.elementAt(ix - 1)).intValue() + 1;
		int depth = 0;
		for (; i < end; i++) {
			String name = (String)m_vNames.elementAt(i);
			// The search ends at the next RECORD or RECORDEND of this section, so ix 0 covers only
			// parameters before the first record.
			if (name.equals("wts.SECTION")) depth++;
			else if (name.equals("wts.SECTIONEND")) depth--;
			else if (depth > 0) continue;
			else if (name.equals("wts.RECORD") || name.equals("wts.RECORDEND")) break;
			else if (i >= iFrom && name.equals(field)) return i;
		}
		return -1;
	}

	// Formaterar ett tal efter koderna i [$fält:koder]: '.'n ger n decimaler, ',' tusentalsgrupper
	// (siffror efter ',' anger decimalerna). Annat än tal, eller okänd kod, lämnar värdet som det är.
	public String formatVariable(String value, Vector codes) {
		double d;
		try {
			// A comma is accepted as decimal point: "1234,5" reads as 1234.5.
			d = Double.parseDouble(value.trim().replace(',', '.'));
		} catch (Exception e) {
			return value;
		}
		int iDec = -1;
		boolean bGroup = false;
		for (int i = 0; i < codes.size(); i++) {
			String code = (String)codes.elementAt(i);
			// ",2" sets grouping and 2 decimals, ".2" only 2 decimals, "." no decimals, and ","
			// grouping with the decimals left unchanged.
			String sDec = code.substring(1).replace(".", "");
			if (code.charAt(0) == ',') bGroup = true;
			else if (code.charAt(0) != '.') return value;
			if (sDec.length() > 0) iDec = Integer.parseInt(sDec);
			else if (code.charAt(0) == '.') iDec = 0;
		}
		StringBuffer pattern = new StringBuffer(bGroup ? "#,##0" : "0");
		if (iDec != 0) pattern.append(".");
		// No decimal code gives up to ten optional digits, "0.##########"; decimals 2 give "0.00",
		// decimals 0 give "0".
		for (int i = 0; i < (iDec < 0 ? 10 : iDec); i++) pattern.append(iDec < 0 ? '#' : '0');
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
		// With ",2", 1234567.891 formats as "1 234 567,89" and 0.125 as "0,13".
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(d);
	}
}
