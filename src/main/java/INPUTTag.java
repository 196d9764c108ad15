// <INPUT name= type= value= src=>. name och value är $fält när de börjar med '$',
// src har ett $fält någonstans i sig. $RECIX i namnet blir postens index.

public class INPUTTag
{
	public String name;

	private String m_sTag;
	private int m_iIndex;
	private String m_sType;
	private String m_sValue;
	private String m_sSrc;
	private String m_sNewValue = null;	// satt värde, null tills setvalue
	private String m_sSrcValue = null;	// satt värde för src-fältet

	public INPUTTag(String tag, int index) {
		m_sTag = tag;
		m_iIndex = index;
		name = readParameter(tag, "name");
		m_sType = readParameter(tag, "type");
		m_sValue = readParameter(tag, "value");
		m_sSrc = readParameter(tag, "src");
	}

	// Fältet i namnet, "$F" för name="$F($RECIX)"; annars namnet
	public String name() {
		return isDatafield() ? dataField(name) : name;
	}

	public String type() {
		return m_sType;
	}

	public boolean isHidden() {
		return m_sType.equalsIgnoreCase("hidden");
	}

	public boolean isDatafield() {
		return name.startsWith("$");
	}

	public boolean isValueDatafield() {
		return m_sValue.startsWith("$");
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

	public void setvalue(String v) {
		m_sNewValue = v;
	}

	public String toString() {
		String s = m_sTag;
		UniTag tagPos = new UniTag();
		if (m_sNewValue != null) {
			if (tagPos.getPos(s, "value")) s = setAttribute(s, tagPos, m_sNewValue);
			else s = insert(s, new StringBuffer(" value=\"").append(quot(m_sNewValue)).append("\"").toString());
			if (m_sType.equalsIgnoreCase("checkbox") && m_sNewValue.length() > 0 && !m_sNewValue.equals("0"))
				s = insert(s, " CHECKED");
		}
		if (m_sSrcValue != null && tagPos.getPos(s, "src")) {
			int iPos = m_sSrc.indexOf('$');
			s = setAttribute(s, tagPos, new StringBuffer(m_sSrc.substring(0, iPos)).append(m_sSrcValue)
				.append(m_sSrc.substring(iPos + srcDataField().length())).toString());
		}
		int iPos = name.indexOf("$RECIX");
		if (iPos >= 0 && tagPos.getPos(s, "name")) {
			s = setAttribute(s, tagPos, new StringBuffer(name.substring(0, iPos)).append(m_iIndex)
				.append(name.substring(iPos + 6)).toString());
		}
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

	// Byter attributets värde; ett värde utan citattecken får dubbla
	private static String setAttribute(String s, UniTag tagPos, String v) {
		boolean bQuote = tagPos.bFnutt || s.charAt(tagPos.iStart - 1) != '\'';
		StringBuffer sb = new StringBuffer(s.substring(0, tagPos.iStart));
		if (bQuote) sb.append('"');
		sb.append(quot(v));
		if (bQuote) sb.append('"');
		return sb.append(s.substring(tagPos.iEnd)).toString();
	}

	// Lägger till text före taggens avslutande '>' (eller "/>")
	private static String insert(String s, String sAdd) {
		int i = s.lastIndexOf('>');
		if (i > 0 && s.charAt(i - 1) == '/') i--;
		return new StringBuffer(s.substring(0, i)).append(sAdd).append(s.substring(i)).toString();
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
