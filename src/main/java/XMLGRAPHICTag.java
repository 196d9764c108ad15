/**
 * Wraps a tag string and keeps the text of its name attribute, found by UniTag, or null when there
 * is none.
 */
public class XMLGRAPHICTag {
	private String m_sName;

	public XMLGRAPHICTag(String tag, int index, UnikumData Query) {
		UniTag tagPos = new UniTag();
		if (tagPos.getPos(tag, "name"))
			m_sName = tag.substring(tagPos.iStartData, tagPos.iEndData);
	}

	public String getName() {
		return m_sName;
	}
}
