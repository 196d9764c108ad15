/*
 * Parses a tag's attributes, e.g. <BROWSER name='x' os=win>, into m_hAttr as lowercased names
 * mapped to values, which LDProcessor passes to a layout as transformer parameters.
 */
import java.util.Hashtable;

public class BROWSERTag {
	public String m_browser;
	public String m_OS;
	Hashtable m_hAttr = new Hashtable(5);

	public BROWSERTag() {
	}

	@SuppressWarnings("unchecked")
	public BROWSERTag(String tag) {
		int i = 1;
		int len = tag.length();
		// skip the tag name
		while (i<len && UniDnr.CharOK(tag.charAt(i))) i++;
		while (i<len) {
			char c = tag.charAt(i);
			if (!UniDnr.CharOK(c)) {
				i++;
				continue;
			}
			int iName = i;
			while (i<len && UniDnr.CharOK(tag.charAt(i))) i++;
			String sName = tag.substring(iName, i).toLowerCase();
			while (i<len && tag.charAt(i)==' ') i++;
			// A name with no '=' is dropped and scanning goes on after it.
			if (i>=len || tag.charAt(i)!='=') continue;
			i++;
			while (i<len && tag.charAt(i)==' ') i++;
			if (i>=len) break;
			c = tag.charAt(i);
			int iValue;
			// A quoted value runs to the matching quote or, if unclosed, to the end of the text; a
			// repeated name overwrites the earlier value.
			if (c=='"' || c=='\'') {
				iValue = ++i;
				while (i<len && tag.charAt(i)!=c) i++;
				m_hAttr.put(sName, tag.substring(iValue, i));
				i++;
			} else {
				iValue = i;
				while (i<len && tag.charAt(i)!=' ' && tag.charAt(i)!='>') i++;
				m_hAttr.put(sName, tag.substring(iValue, i));
			}
		}
	}
}
