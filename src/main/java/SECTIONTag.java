/*
 * Holds the attributes of a SECTION tag as fields, each "" when absent, plus the number of records
 * read for it; the second constructor also resolves the key during the scan.
 */
import javax.servlet.http.HttpSession;

// <SECTION name= command= database= index= key= count= beta= xml=>
// index är aktuell post (0 före första), count -1 betyder alla poster.

public class SECTIONTag
{
	public String sName;
	public String sCommand;
	public String sDatabase;
	public String sIndex;
	public String sKey;
	public String sBeta;
	public int count;
	public int index = 0;

	private String m_sXml;
	private int m_iReadRecords = 0;

	public SECTIONTag(String tag) {
		sName = UniTag.value(tag, "name");
		sCommand = UniTag.value(tag, "command");
		sDatabase = UniTag.value(tag, "database");
		sIndex = UniTag.value(tag, "index");
		sKey = UniTag.value(tag, "key");
		sBeta = UniTag.value(tag, "beta");
		m_sXml = UniTag.value(tag, "xml");
		// An absent or non-numeric count gives -1.
		count = toInt(UniTag.value(tag, "count"), -1);
	}

	// Skanningen: nyckeln $fält tas ur frågan, <sess.NAMN> ur sessionen
	public SECTIONTag(String tag, UnikumData Query, HttpSession session) {
		this(tag);
		if (sKey.startsWith("$")) {
			// The whole name with its '$' is looked up, so key="$ID" takes the query's "$ID"
			// value, "" when the query lacks it.
			sKey = Query.find(sKey);
		} else if (sKey.startsWith("<sess.")) {
			// For "<sess.user>" the substring is "user"; a missing attribute leaves an empty key,
			// so hasKey is false.
			String sValue = (String)session.getAttribute(sKey.substring(6, sKey.length()-1));
			sKey = sValue == null ? "" : sValue;
		}
	}

	public boolean isXMLSection() {
		return m_sXml.length() > 0;
	}

	public String getXMLName() {
		return m_sXml;
	}

	public boolean hasKey() {
		return sKey.length() > 0;
	}

	public void setreadrecords(int i) {
		m_iReadRecords = i;
	}

	public void setreadrecords(String s) {
		// Text that is not a whole number after trimming gives 0.
		m_iReadRecords = toInt(s, 0);
	}

	public int getreadrecords() {
		return m_iReadRecords;
	}

	private static int toInt(String s, int iDefault) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}
}
