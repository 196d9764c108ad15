// SELECT, OPTION, FRAME, PARAM och FRAMESET i en sektion: varje $fält i taggen frågas efter
// (toQuery) eller byts mot postens värde (replace). Ett $fält följt av '=' är ett namn och lämnas.
// WML: "$$F" är fältet $F, "$(...)" är en WML-variabel.

public class GenericTag
{
	private boolean m_bWml;
	private String m_sTag;
	private UnikumData m_Query;
	private UnikumReply m_Reply;
	private int m_iIndex;
	private int m_iFromIx;

	public GenericTag(boolean bWml, String tag, UnikumData Query, UnikumReply Reply, int index, int iFromIx) {
		m_bWml = bWml;
		m_sTag = tag;
		m_Query = Query;
		m_Reply = Reply;
		m_iIndex = index;
		m_iFromIx = iFromIx;
	}

	public void toQuery() {
		scan(true);
	}

	public String replace() {
		return scan(false);
	}

	private String scan(boolean bQuery) {
		String s = m_sTag;
		StringBuffer sb = new StringBuffer(s.length() + 40);
		int iEnd = 0;	// slutet av den text som redan kopierats
		int iPos = s.indexOf('$');
		while (iPos >= 0) {
			int iStart = iPos;
			if (m_bWml && iPos + 1 < s.length()) {
				char c = s.charAt(iPos + 1);
				if (c == '(') {
					iPos = s.indexOf('$', iPos + 1);
					continue;
				}
				if (c == '$') iPos++;
			}
			int i = iPos + 1;
			while (i < s.length() && UniDnr.CharOK(s.charAt(i)) && s.charAt(i) != '$' && s.charAt(i) != '.') i++;
			String sField = s.substring(iPos, i);
			if (sField.length() > 1 && (i >= s.length() || s.charAt(i) != '=')) {
				if (bQuery) {
					m_Query.addParNoDuplDataFromIx("wts.RETFIELD", sField, m_iFromIx);
				} else {
					sb.append(s.substring(iEnd, iStart));
					sb.append(UniTag.quot(m_Reply.findinRecord(sField, m_iIndex)));
					iEnd = i;
				}
			}
			iPos = s.indexOf('$', i);
		}
		return sb.append(s.substring(iEnd)).toString();
	}
}
