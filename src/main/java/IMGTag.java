// <IMG src= alt= title=>. Ett attribut är datafält när ett $fält står i det; det satta värdet
// ersätter $fältet och texten runt det står kvar, src="images/$BILD.gif" blir "images/x.gif".

public class IMGTag
{
	private String m_sTag;
	private String m_sSrc;
	private String m_sAlt;
	private String m_sTitle;
	private String m_sSrcValue = null;	// satta värden, null tills de sätts
	private String m_sAltValue = null;
	private String m_sTitleValue = null;

	public IMGTag(String tag) {
		m_sTag = tag;
		m_sSrc = readParameter(tag, "src");
		m_sAlt = readParameter(tag, "alt");
		m_sTitle = readParameter(tag, "title");
	}

	public boolean isSrcDatafield() {
		return dataField(m_sSrc).length() > 1;
	}

	public String srcDataField() {
		return dataField(m_sSrc);
	}

	public void setSrcDataValue(String v) {
		m_sSrcValue = v;
	}

	public boolean isAltDatafield() {
		return dataField(m_sAlt).length() > 1;
	}

	public String altDataField() {
		return dataField(m_sAlt);
	}

	public void setAltDataValue(String v) {
		m_sAltValue = v;
	}

	public boolean isTitleDatafield() {
		return dataField(m_sTitle).length() > 1;
	}

	public String titleDataField() {
		return dataField(m_sTitle);
	}

	public void setTitleDataValue(String v) {
		m_sTitleValue = v;
	}

	public String toString() {
		String s = m_sTag;
		s = setField(s, "src", m_sSrc, m_sSrcValue);
		s = setField(s, "alt", m_sAlt, m_sAltValue);
		s = setField(s, "title", m_sTitle, m_sTitleValue);
		return s;
	}

	String readParameter(String tag, String param) {
		UniTag tagPos = new UniTag();
		if (tagPos.getPos(tag, param)) return tag.substring(tagPos.iStartData, tagPos.iEndData);
		return "";
	}

	// Första $fältet i s, läst med UniDnr.CharOK; '$' och '.' avslutar namnet. "" om inget finns
	private static String dataField(String s) {
		int iPos = s.indexOf('$');
		if (iPos < 0) return "";
		int i = iPos + 1;
		while (i < s.length() && UniDnr.CharOK(s.charAt(i)) && s.charAt(i) != '$' && s.charAt(i) != '.') i++;
		return s.substring(iPos, i);
	}

	// Ersätter $fältet i attributet med värdet; ett värde utan citattecken får dubbla
	private static String setField(String s, String sAttr, String sOld, String v) {
		UniTag tagPos = new UniTag();
		if (v == null || !tagPos.getPos(s, sAttr)) return s;
		int iPos = sOld.indexOf('$');
		String sNew = new StringBuffer(sOld.substring(0, iPos)).append(v)
			.append(sOld.substring(iPos + dataField(sOld).length())).toString();
		boolean bQuote = tagPos.bFnutt || s.charAt(tagPos.iStart - 1) != '\'';
		StringBuffer sb = new StringBuffer(s.substring(0, tagPos.iStart));
		if (bQuote) sb.append('"');
		sb.append(quot(sNew));
		if (bQuote) sb.append('"');
		return sb.append(s.substring(tagPos.iEnd)).toString();
	}

	private static String quot(String v) {
		StringBuffer sb = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}
}
