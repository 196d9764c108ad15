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
		m_sSrc = UniTag.value(tag, "src");
		m_sAlt = UniTag.value(tag, "alt");
		m_sTitle = UniTag.value(tag, "title");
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

	public boolean isAltDatafield() {
		return UniTag.dataField(m_sAlt).length() > 1;
	}

	public String altDataField() {
		return UniTag.dataField(m_sAlt);
	}

	public void setAltDataValue(String v) {
		m_sAltValue = v;
	}

	public boolean isTitleDatafield() {
		return UniTag.dataField(m_sTitle).length() > 1;
	}

	public String titleDataField() {
		return UniTag.dataField(m_sTitle);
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

	// Ersätter $fältet i attributet med värdet; ett värde utan citattecken får dubbla
	private static String setField(String s, String sAttr, String sOld, String v) {
		UniTag tagPos = new UniTag();
		if (v == null || !tagPos.getPos(s, sAttr)) return s;
		int iPos = sOld.indexOf('$');
		String sNew = new StringBuffer(sOld.substring(0, iPos)).append(v)
			.append(sOld.substring(iPos + UniTag.dataField(sOld).length())).toString();
		return tagPos.setValue(s, sNew);
	}
}
