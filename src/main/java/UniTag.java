// Hittar ett attribut i en taggs text. Namnet jämförs utan hänsyn till skiftläge och som helt
// attributnamn. iStart/iEnd omger värdet med dess citattecken, iStartData/iEndData värdet utan dem.
// bFnutt: värdet står inom dubbla citattecken.

public class UniTag
{
	public int iStart;
	public int iEnd;
	public int iStartData;
	public int iEndData;
	public boolean bFnutt;

	public boolean getPos(String tag, String attribute) {
		int len = tag.length();
		int i = 1;
		while (i < len && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '>') i++;	// taggens namn
		while (i < len) {
			while (i < len && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) i++;
			int nameStart = i;
			while (i < len && !Character.isWhitespace(tag.charAt(i)) && "=>/".indexOf(tag.charAt(i)) < 0) i++;
			String name = tag.substring(nameStart, i);
			if (name.length() == 0) return false;	// '>' eller slut
			int j = i;
			while (j < len && Character.isWhitespace(tag.charAt(j))) j++;
			if (j >= len || tag.charAt(j) != '=') continue;	// attribut utan värde
			j++;
			while (j < len && Character.isWhitespace(tag.charAt(j))) j++;
			int start = j;
			char quote = j < len ? tag.charAt(j) : ' ';
			int dataStart, dataEnd;
			if (quote == '"' || quote == '\'') {
				dataStart = j + 1;
				dataEnd = tag.indexOf(quote, dataStart);
				if (dataEnd < 0) dataEnd = len;
				j = Math.min(dataEnd + 1, len);
			} else {
				dataStart = j;
				while (j < len && !Character.isWhitespace(tag.charAt(j)) && tag.charAt(j) != '>') j++;
				dataEnd = j;
			}
			if (name.equalsIgnoreCase(attribute)) {
				bFnutt = (quote == '"');
				// enkla citattecken står kvar runt värdet när taggen byggs om
				iStart = quote == '\'' ? dataStart : start;
				iEnd = quote == '\'' ? dataEnd : j;
				iStartData = dataStart;
				iEndData = dataEnd;
				return true;
			}
			i = j;
		}
		return false;
	}

	// Attributets värde utan citattecken, "" om attributet saknas
	public static String value(String tag, String attribute) {
		UniTag tagPos = new UniTag();
		return tagPos.getPos(tag, attribute) ? tag.substring(tagPos.iStartData, tagPos.iEndData) : "";
	}

	// Byter värdet som getPos hittade i s mot v; ett värde utan citattecken får dubbla
	public String setValue(String s, String v) {
		boolean bQuote = bFnutt || s.charAt(iStart - 1) != '\'';
		StringBuffer sb = new StringBuffer(s.substring(0, iStart));
		if (bQuote) sb.append('"');
		sb.append(quot(v));
		if (bQuote) sb.append('"');
		return sb.append(s.substring(iEnd)).toString();
	}

	// Första $fältet i s, läst med UniDnr.CharOK; '$' och '.' avslutar namnet. "" om inget finns
	public static String dataField(String s) {
		int iPos = s.indexOf('$');
		if (iPos < 0) return "";
		int i = iPos + 1;
		while (i < s.length() && UniDnr.CharOK(s.charAt(i)) && s.charAt(i) != '$' && s.charAt(i) != '.') i++;
		return s.substring(iPos, i);
	}

	// Ett värde inom citattecken: '"' blir &quot;
	public static String quot(String v) {
		StringBuffer sb = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}
}
