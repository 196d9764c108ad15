import javax.servlet.http.HttpSession;

// <IF src="..." value="...">, <ELSEIF ...>, <ELSE>, <ENDIF> eller </IF>. En operand är ett $fält,
// <sess.NAMN> eller text. En gren gäller när src är lika med value eller, utan value, när src inte är tom.
// Ett objekt per IF-nivå.

public class IFTag
{
	private String m_sSrc;		// "" när src saknas
	private String m_sValue;	// null när value saknas
	private boolean m_bParentUsed = true;	// den omgivande grenen används
	private boolean m_bTaken = false;	// någon gren av denna IF är redan tagen
	private boolean m_bCurrent = false;	// den aktuella grenen är tagen
	private boolean m_bUnknown = false;	// skanningen: ett villkor kan inte avgöras, alla grenar räknas

	// Läser bara attributen
	public IFTag(String tag) {
		readTag(tag);
	}

	// Skanningen: $fält är frågans värde
	public IFTag(String tag, UnikumData Query, boolean bParentUsed, HttpSession session) {
		m_bParentUsed = bParentUsed;
		ELIFTag(tag, Query, session);
	}

	// Sidan: $fält är aktuell posts värde
	public IFTag(String tag, UnikumReply Reply, int iRecord, int iReadRecords, boolean bParentUsed, HttpSession session) {
		m_bParentUsed = bParentUsed;
		ELIFTag(tag, Reply, iRecord, iReadRecords, session);
	}

	public void ELIFTag(String tag, UnikumData Query, HttpSession session) {
		readTag(tag);
		branch(Query, null, 0, session);
	}

	public void ELIFTag(String tag, UnikumReply Reply, int iRecord, int iReadRecords, HttpSession session) {
		readTag(tag);
		branch(null, Reply, iRecord, session);
	}

	public void ELSETag() {
		m_bCurrent = m_bUnknown || !m_bTaken;
		m_bTaken = true;
	}

	public boolean UseSection() {
		return m_bParentUsed && m_bCurrent;
	}

	public boolean isSrcDatafield() {
		return m_sSrc.startsWith("$");
	}

	public String srcDataField() {
		return UniTag.dataField(m_sSrc);
	}

	public boolean isValueDatafield() {
		return m_sValue != null && m_sValue.startsWith("$");
	}

	public String valueDataField() {
		return UniTag.dataField(m_sValue);
	}

	private void readTag(String tag) {
		UniTag tagPos = new UniTag();
		m_sSrc = tagPos.getPos(tag, "src") ? tag.substring(tagPos.iStartData, tagPos.iEndData) : "";
		m_sValue = tagPos.getPos(tag, "value") ? tag.substring(tagPos.iStartData, tagPos.iEndData) : null;
	}

	private void branch(UnikumData Query, UnikumReply Reply, int iRecord, HttpSession session) {
		if (m_bUnknown) {
			m_bCurrent = true;
			return;
		}
		if (m_bTaken) {
			m_bCurrent = false;
			return;
		}
		String sSrc = operand(m_sSrc, Query, Reply, iRecord, session);
		String sValue = m_sValue == null ? null : operand(m_sValue, Query, Reply, iRecord, session);
		if (sSrc == null || (m_sValue != null && sValue == null)) {
			m_bUnknown = true;
			m_bCurrent = true;
			return;
		}
		m_bCurrent = sValue == null ? sSrc.length() > 0 : sSrc.equals(sValue);
		m_bTaken = m_bCurrent;
	}

	// Operandens värde; null i skanningen för ett $fält som frågan inte har
	private String operand(String s, UnikumData Query, UnikumReply Reply, int iRecord, HttpSession session) {
		if (s.startsWith("$")) {
			if (Reply != null) return Reply.findinRecord(UniTag.dataField(s), iRecord);
			String sValue = Query.find(UniTag.dataField(s));
			return sValue.length() > 0 ? sValue : null;
		}
		if (s.startsWith("<sess.")) {
			String sValue = (String)session.getAttribute(s.substring(6, s.length()-1));
			return sValue == null ? "" : sValue;
		}
		return s;
	}
}
