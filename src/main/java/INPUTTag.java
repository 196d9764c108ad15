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
		name = UniTag.value(tag, "name");
		m_sType = UniTag.value(tag, "type");
		m_sValue = UniTag.value(tag, "value");
		m_sSrc = UniTag.value(tag, "src");
	}

	// Fältet i namnet, "$F" för name="$F($RECIX)"; annars namnet
	public String name() {
		return isDatafield() ? UniTag.dataField(name) : name;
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
		return UniTag.dataField(m_sSrc).length() > 1;
	}

	public String srcDataField() {
		return UniTag.dataField(m_sSrc);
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
			if (tagPos.getPos(s, "value")) s = tagPos.setValue(s, m_sNewValue);
			else s = insert(s, new StringBuffer(" value=\"").append(UniTag.quot(m_sNewValue)).append("\"").toString());
			if (m_sType.equalsIgnoreCase("checkbox") && m_sNewValue.length() > 0 && !m_sNewValue.equals("0"))
				s = insert(s, " CHECKED");
		}
		if (m_sSrcValue != null && tagPos.getPos(s, "src")) {
			int iPos = m_sSrc.indexOf('$');
			s = tagPos.setValue(s, new StringBuffer(m_sSrc.substring(0, iPos)).append(m_sSrcValue)
				.append(m_sSrc.substring(iPos + srcDataField().length())).toString());
		}
		int iPos = name.indexOf("$RECIX");
		if (iPos >= 0 && tagPos.getPos(s, "name")) {
			s = tagPos.setValue(s, new StringBuffer(name.substring(0, iPos)).append(m_iIndex)
				.append(name.substring(iPos + 6)).toString());
		}
		return s;
	}

	// Lägger till text före taggens avslutande '>' (eller "/>")
	private static String insert(String s, String sAdd) {
		int i = s.lastIndexOf('>');
		if (i > 0 && s.charAt(i - 1) == '/') i--;
		return new StringBuffer(s.substring(0, i)).append(sAdd).append(s.substring(i)).toString();
	}
}
