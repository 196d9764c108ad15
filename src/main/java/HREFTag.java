/*
 * Rewrites the opening part of a link tag for output. The href and name attributes are read from
 * the tag, and the $-markers in href are counted, registered as return fields, or replaced with
 * record values from UnikumReply. The constructor must run first, because it cuts the tag at its
 * first '>' and caches href, name and the marker count that the other methods read. toString
 * handles plain markup and hands WML to toStringWML, which instead replaces bracketed [$NAME]
 * markers anywhere in the tag and can format the values.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class HREFTag {
	private boolean bWml;
	private boolean timestamp;
	/**
	 * Tag text up to and including the first '>'. Every rewrite works on this copy, so anything
	 * after that character is dropped.
	 */
	private String  at;
	private String  href;
	private String  name;
	private	String	hrefValue;
	/**
	 * Number of href markers counted by countParameter; hasData reads it.
	 */
	private int		numpar;
	/**
	 * Record index used for UReply lookups, and also written out for $RECIX and for the WML name
	 * suffix.
	 */
	private int		udataIndex;
	/**
	 * Passed unchanged to UData when toQuery registers return fields.
	 */
	private int		iFromIx;
	private	UnikumData	UData;
	private UnikumReply	UReply;
	private final boolean bDEBUG=false;

	public HREFTag (boolean bWml, String s, UnikumData UData, UnikumReply UReply, int iCurrent, int iFromIx) throws IOException {
		this (bWml, s, UData, UReply, iCurrent, iFromIx, false);
	}
		
	public HREFTag (boolean bWml, String s, UnikumData UData, UnikumReply UReply, int iCurrent, int iFromIx, boolean bSub) throws IOException {
		// With no '>' in s, indexOf gives -1 and at becomes the empty string.
		this.at		= s.substring (0, s.indexOf('>')+1);
		this.bWml	= bWml;
		this.timestamp= bSub;
		this.UData 	= UData;
		this.UReply=UReply;
		this.udataIndex	= iCurrent;
		this.iFromIx=iFromIx;
		this.href	= readParameter (at, "href");
		this.name	= readParameter (at, "name");
		// href must be read before this call, since countParameter works on it.
		this.numpar	= countParameter (this.href);
	}

	/**
	 * Returns the text between the data positions UniTag finds, or null when the attribute is
	 * absent.
	 */
	String readParameter(String tag, String param) {
		UniTag tagPos = new UniTag();
		if (tagPos.getPos(tag,param)) {
			return tag.substring(tagPos.iStartData, tagPos.iEndData);
		}
		else return null;
	}

	/**
	 * A marker's name runs until UniDnr.CharOK rejects a character. The marker counts only if the
	 * last character read is not '='. A null href counts 0.
	 */
	int countParameter (String href) {
		char c=(char)0;
		if (href==null) {
			return 0;
		}
		int iPos = href.indexOf('$');
		// WML only: for '$$' the scan starts at the second '$'. For '$(' it moves to the next '$',
		// or to -1 if there is none, which ends the count.
		if (bWml && iPos>=0 && iPos<href.length()-1) {
			c=href.charAt(iPos+1);
			if (c=='$') iPos++;
			else if (c=='(') iPos = href.indexOf('$', iPos+1);
		}
		
		if (iPos<0) return 0;
		int iNum=0;

		while (iPos>=0) {
			for (iPos++;iPos<href.length(); iPos++) {
				c=href.charAt(iPos);
				if (!UniDnr.CharOK (c)) {
					break;
				}
			}
			// A name followed by '=' is not counted, in the same way that toQuery skips such
			// names.
			if (c=='=')
				; /*ingenting*/
			else
				iNum++;
			iPos=href.indexOf('$',iPos+1);
			if (bWml && iPos>=0 && iPos<href.length()-1) {
				c=href.charAt(iPos+1);
				if (c=='$') iPos++;
				else if (c=='(') iPos = href.indexOf('$', iPos+1);
			}
		}
		return iNum; 
	}

	public boolean hasData () {
		return (this.numpar>0 || (this.name !=null && this.name.indexOf("$")!=-1));
	}

	/**
	 * Adds each href marker name, including its '$', to UData as a wts.RETFIELD entry for index
	 * iFromIx. A name ends at a character CharOK rejects, at '$' or at '.'. Duplicates are left to
	 * addParNoDuplDataFromIx.
	 */
	public void toQuery () {
		UniTag tagPos = new UniTag();
		String s = this.at;
		char c=(char)0;
		if (tagPos.getPos (s,"href")) {
			int pos = this.href.indexOf('$');
			if (bWml) {
				if (pos>=0 && pos<this.href.length()-1) {
					c=this.href.charAt (pos+1);
					if (c=='$') pos++;
					else if (c=='(') pos = this.href.indexOf('$', pos+1);
				}
			}
			if (pos<0)
				return;
			
			while (pos>=0) {
				StringBuffer param = new StringBuffer("$");
				for (pos++;pos<this.href.length(); pos++) {
					c=this.href.charAt(pos);
					if (!UniDnr.CharOK (c))
						break;
					if (c=='$')
						break;
					if (c=='.')
						break;
					param.append(c);
				}
				if (c=='=')
					; /*ingenting*/
				else {
					UData.addParNoDuplDataFromIx ("wts.RETFIELD", param.toString(),iFromIx);
				}
				// The search starts at the character that stopped the scan, so a '$' that ended
				// one name starts the next.
				pos=this.href.indexOf('$',pos);
				if (bWml) {
					if (pos>=0 && pos<this.href.length()-1) {
						c=this.href.charAt (pos+1);
						if (c=='$') pos++;
						else if (c=='(') pos = this.href.indexOf('$', pos+1);
					}
				}
			}
		}
	}

	/**
	 * Literal text between markers is copied as is, while text after the last marker goes through
	 * encodeSpecials. Quotes are put back when the attribute had them.
	 */
	public String toString () {
		if (bWml) {
			return this.toStringWML();
		}

		UniTag tagPos = new UniTag();
		String s = this.at;
		StringBuffer newat= new StringBuffer (100);
		char c=(char)0;
		if (tagPos.getPos (s,"href")) {
			int previous=0;
			int qPos=this.href.indexOf('?');
			int pos = this.href.indexOf('$');
			int start = pos;
			if (pos>=0) {
				newat.append(s.substring(0, tagPos.iStart));
				if (tagPos.bFnutt) newat.append("\"");
				while (pos>=0) {
					StringBuffer param = new StringBuffer("$");
					for (pos++;pos<this.href.length(); pos++) {
						c=this.href.charAt(pos);

						if (!UniDnr.CharOK (c))
							break;
						if (c=='$')
							break;
						if (c=='.')
							break;
						
						param.append(c);
					}
					// Copies the literal text from the end of the previous marker up to where this
					// one began.
					newat.append(this.href.substring(previous, start));
					
					String parVA = param.toString();
					if (parVA.toUpperCase().equals("$TIMESTAMP")) {
						// add a timestamp parameter
						Date cTime = new Date();
						newat.append(new StringBuffer("tmst=").append(String.valueOf(cTime.getTime())).toString());
				
					}
					else if (parVA.toUpperCase().equals("$RECIX")) {
						newat.append (String.valueOf(udataIndex));
					}
					else if (qPos>0 && pos>qPos) {
						// Writes each selection field for the record, joined by '&', and skips a
						// field equal to the one just written.
						if (parVA.equals("$SELECT")) {
							boolean bOne=false;
							int ix=0;
							String nextField = "";
							while ((ix=UReply.thereIsASelectionField(ix+1,udataIndex))>0) {
								if (!nextField.equals(UReply.getSelectionField(ix))) {
									nextField = UReply.getSelectionField(ix);
									if (bOne) newat.append("&"); else bOne=true;
									newat.append(encodeSpecials(UReply.getSelectionField(ix)));
								}
							}
						}
						else if (parVA.equals("$VA")) {
							newat.append(encodeSpecials(UReply.findinRecord(parVA, udataIndex)));
						}
						else {
							newat.append(parVA);
							// '$A=$B' becomes '$A=' plus the encoded value of $B. If anything else
							// follows '=', only '$A' is written here and the rest is copied later
							// as literal text.
							if (c=='=') {
								if (pos+1<this.href.length()) {
									if (this.href.charAt(pos+1)=='$') {
										pos++;
										param = new StringBuffer("$");
										for (pos++;pos<this.href.length(); pos++) {
											c=this.href.charAt(pos);
											if (!UniDnr.CharOK (c))
												break;
											if (c=='$')
												break;
											if (c=='.')
												break;
						
											param.append(c);
										}
										parVA = param.toString();
										newat.append('=');
										newat.append(encodeSpecials(UReply.findinRecord(parVA, udataIndex)));
									}
								}
							}
							else {
								newat.append('=');
								newat.append(encodeSpecials(UReply.findinRecord(parVA, udataIndex)));
							}
						}
					}
					else
						if (parVA.equals("$VA") && s.indexOf("Showsub",0)>0) {
							newat.append(encodeQuotesAndBrackets(UReply.findinRecord(parVA, udataIndex)));
						}
						else {
							newat.append(encodeSpecials(UReply.findinRecord(parVA, udataIndex)));
						}
					// Literal copying resumes at the character that ended the name.
					previous=pos;
					pos=this.href.indexOf('$',pos);
					if (bWml) {
						if (pos>=0) {
							c=this.href.charAt (pos+1);
							if (c=='$') pos++;
							else if (c=='(') pos = this.href.indexOf('$', pos+1);
						}
					}
					start=pos;
				}
				newat.append(encodeSpecials(this.href.substring(previous)));
				if (tagPos.bFnutt) newat.append("\"");
				newat.append(s.substring(tagPos.iEnd));
				s = newat.toString();
			}
		}
		// Positions are looked up again on the rewritten tag, because the href substitution shifts
		// them. Only the first $RECIX in name is replaced; 6 is its length.
		if (tagPos.getPos (s,"name") && this.name!=null && !this.name.equals("")) {
			int pos = this.name.indexOf("$RECIX");
			if (pos>=0) {
				newat= new StringBuffer (100);
				newat.append(s.substring(0, tagPos.iStart));
				if (tagPos.bFnutt) newat.append("\"");
				newat.append(this.name.substring(0, pos));
				newat.append(String.valueOf(udataIndex));
				newat.append(this.name.substring(pos+6));
				if (tagPos.bFnutt) newat.append("\"");
				newat.append(s.substring(tagPos.iEnd));
				s = newat.toString();
			}
		}
		return s;
	}

	/**
	 * Each '[$NAME]' in the tag is replaced with the record value of $NAME, and null values are
	 * skipped. Each '[$' needs a later ']', or substring throws.
	 */
	public String toStringWML () {
		// a href="[$ROAD.1]"
		// a href="ufrfrm04.xul.zql(1)"
		StringBuffer newat= new StringBuffer (this.at.length()+80);
		int p1 = this.at.indexOf("[$");
		int p2 = 0;
		int p3 = 0;
		while (p1>=0) {
			newat.append(this.at.substring(p2, p1));
			p2 = this.at.indexOf("]", p1);
			String parVA = this.at.substring(p1+1, p2);
			// $TIMESTAMP appends tmst= and the current milliseconds, and the marker still goes
			// through the lookup below.
			if (parVA.equals("$TIMESTAMP")) {
				// add a timestamp parameter
				Date cTime = new Date();
				newat.append(new StringBuffer("tmst=").append(String.valueOf(cTime.getTime())).toString());
			}

			// Get format
			// Check if format exist
			if ((p3 = parVA.indexOf(":")) != -1) {
				String v = UReply.findinRecord (parVA.substring(0, p3), this.udataIndex);
				Vector formatData = new Vector(4);
				// Split the format section into codes: one character followed by any digits or dots
				int fStart = p3;
				p3++;
				while (p3<parVA.length()) {
					if (p3<parVA.length()-1 && (Character.isDigit(parVA.charAt(p3+1)) || parVA.charAt(p3+1)=='.')) {
						p3++;
					}
					else {
						formatData.addElement(parVA.substring(fStart+1, p3+1));
						fStart = p3;
						p3++;
					}
				}
				v = UReply.formatVariable(v, formatData);
				if (v!=null) {
					newat.append(v);
				}
			}
			else {
				String v = UReply.findinRecord (parVA, this.udataIndex);
				if (v!=null) {
					newat.append(v);
				}
			}
			p2++;
			// p3 keeps the end of the last marker so the text after it can be copied at the end.
			// With no markers it stays 0 and the whole tag is copied.
			p3=p2;
			p1 = this.at.indexOf("[$", p3);
		}
		newat.append(this.at.substring(p3));
		// For a positive index, the name attribute becomes the cached name followed by the index
		// in parentheses, for example name(3).
		if (this.udataIndex>0) {
			UniTag tagPos = new UniTag();
			String newtag = newat.toString();
			if (tagPos.getPos(newtag,"name")) {
				newat= new StringBuffer (newtag.length()+5);
				newat.append(newtag.substring(0, tagPos.iStart));
				if (tagPos.bFnutt) newat.append("\"");
				newat.append(this.name);
				newat.append("(");
				newat.append(this.udataIndex);
				newat.append(")");
				if (tagPos.bFnutt) newat.append("\"");
				newat.append(newtag.substring(tagPos.iEnd));
			}
		}
		return newat.toString();
	}
	
	// Rutin som byter ut blanktecken, plustecken och vissa specialtecken mot %-koder för att göra texten OK i en URL
	public static String encodeSpecials(String in) {
		String ut;			// Utsträng
		char c;				// Aktuellt tecken
		StringBuffer sBuff = new StringBuffer();
		for (int ix=0;ix<in.length();ix++) {
			c=in.charAt(ix);
			switch(c) {
				case ' ': sBuff.append("%20");
					      break;
				case '+': sBuff.append("%2B");
						  break;
				// Letters map to their single-byte Latin-1 codes, not to UTF-8 sequences.
				case 'ä': sBuff.append("%E4");
						  break;
				case 'Ä': sBuff.append("%C4");
					      break;
				case 'å': sBuff.append("%E5");
						  break;
				case 'Å': sBuff.append("%C5");
					      break;
				case 'é': sBuff.append("%E9");
   						  break;
				case 'É': sBuff.append("%C9");
					      break;
				case 'ö': sBuff.append("%F6");
						  break;
				case 'Ö': sBuff.append("%D6");
					      break;
				case '"': sBuff.append("%22");
					      break;
				case '\'': sBuff.append("%27");
					      break;
				case '<': sBuff.append("%3C");
					      break;
				case '>': sBuff.append("%3E");
					      break;
				default: sBuff.append(c);
			}
		}
		ut=sBuff.toString();
        return ut;
	}

	// Byter ut citattecken och vinkelparenteser mot %-koder så att värdet stannar inom attributet
	private static String encodeQuotesAndBrackets(String in) {
		// Null passes through as null, unlike in encodeSpecials.
		if (in==null) return in;
		StringBuffer sBuff = new StringBuffer(in.length());
		for (int ix=0;ix<in.length();ix++) {
			char c=in.charAt(ix);
			switch(c) {
				case '"': sBuff.append("%22"); break;
				case '\'': sBuff.append("%27"); break;
				case '<': sBuff.append("%3C"); break;
				case '>': sBuff.append("%3E"); break;
				default: sBuff.append(c);
			}
		}
		return sBuff.toString();
	}
}
