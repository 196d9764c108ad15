/*
 * Finds the $-prefixed field references in the NAME and CONTENT attributes of one META tag, then
 * either requests those fields or fills in their values. The constructor cuts the tag at its first
 * '>', reads both attributes through UniTag and counts the references. toQuery adds each
 * referenced field to UData under wts.RETFIELD. toString rewrites the tag with values that UReply
 * holds for record udataIndex. A reference is '$' plus the characters UniDnr.CharOK accepts,
 * ending at '$', '.' or the first rejected character. After a '?', references become name=value
 * pairs; $SELECT, $TIMESTAMP and $RECIX have their own expansions.
 */
import java.io.IOException;
import java.util.Date;

public class METATag
{

  /**
   * In WML mode a '$$' pair is read as one '$' before the field name, and a '$(' is passed over up
   * to the next '$'.
   */
  private boolean bWml;
  private boolean timestamp;

  /**
   * Both toQuery and toString locate NAME and CONTENT again in this text.
   */
  private String at;
  /**
   * Null when UniTag finds no NAME attribute; content below behaves the same way.
   */
  private String name;
  private String content;
  /**
   * References in NAME plus CONTENT whose scan does not stop at '='; hasData tests it.
   */
  private int numpar;
  /**
   * Record index passed to every UReply lookup and written out in place of $RECIX.
   */
  private int udataIndex;
  /**
   * Handed unchanged to UData.addParNoDuplDataFromIx when toQuery requests fields.
   */
  private int iFromIx;
  private UnikumData UData;
  private UnikumReply UReply;
  
  private static boolean bDEBUG = false;

  public METATag(boolean bWml, String tagText, UnikumData UData, UnikumReply uReply, int index, int iFromIx) throws IOException
  {
    // Same as the full constructor with timestamp false.
    this(bWml, tagText, UData, uReply, index, iFromIx, false);
  }

  public METATag(boolean bWml, String tagText, UnikumData UData, UnikumReply uReply, int index, int iFromIx, boolean timestamp)
  {
    // Cutting at the first '>' keeps any text after the tag out of the attribute lookups and out
    // of what toString returns.
    at = tagText.substring(0, tagText.indexOf('>') + 1); // Assure it ends with '>'
    this.bWml = bWml;
    this.timestamp = timestamp;
    this.UData = UData;
    UReply = uReply;
    udataIndex = index;
    this.iFromIx = iFromIx;
    name = readParameter(at,"NAME");
    content = readParameter(at,"CONTENT");
    // The added space gives every '$' a following character, so the WML lookahead charAt(iPos+1)
    // in countParameter stays inside the string.
    numpar=countParameter(name+" ");
    numpar=numpar + countParameter(content+" ");
  }  

  /**
   * Returns the value span that UniTag.getPos reports (iStartData to iEndData), or null when
   * getPos finds no such attribute.
   */
  String readParameter(String tag, String key) 
  {
    UniTag tagPos = new UniTag();
    if(tagPos.getPos(tag,key))
      return tag.substring(tagPos.iStartData, tagPos.iEndData);
    return null;
  }

  /**
   * Walks from one '$' to the next, scanning each field name over CharOK characters. For "$a=$b "
   * the scan of a stops at '=' and is skipped, while b stops at the space and counts, giving 1,
   * provided CharOK accepts letters and rejects '=' and space.
   */
  int countParameter(String tag) 
  {
  
    if (tag == null) return 0;
    char c = '0';
    int iPos = tag.indexOf('$');
    // With '$(' the start moves to the next '$', or to -1 when there is none, which ends the count
    // at zero.
    if(bWml)
    {
      c = tag.charAt(iPos+1);
      if(c == '$')
        iPos++;
      else if(c == '(')
        iPos = tag.indexOf('$', iPos+1);
    }
    if(iPos < 0) return 0;
    int iNum=0;
    while(iPos >= 0)
    {
      // Check if it's a real parameter
      ++iPos;
      // When the scan runs off the end, c keeps the last character scanned rather than a stop
      // character.
      while(iPos < tag.length())
      {
        c = tag.charAt(iPos);
        if(UniDnr.CharOK(c))
          iPos++;
        else
          break;
      }
      // References followed directly by '=' are the names of name=value pairs and are not counted.
      if(c != '=')
      { 
        ++iNum;
      }
      iPos = tag.indexOf('$', iPos+1);
      if(bWml && iPos >= 0 && iPos < tag.length())
      {
        c = tag.charAt(iPos+1);
        if(c == '$')
          iPos++;
        else if(c == '(')
          iPos = tag.indexOf('$', iPos+1);
      }
    }
    return iNum;
  }
  
  /**
   * Also true when NAME holds any '$' at all, so a NAME whose only references end at '=' still
   * counts as data.
   */
  public boolean hasData() {
    if((numpar > 0) ||
        ((name != null) && (name.indexOf("$") != -1))) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Requests each field referenced in NAME and CONTENT so that its value is available later when
   * toString reads the record; it reads the name and content fields set by the constructor.
   */
  public void toQuery() 
  {
    UniTag tagPos = new UniTag();
    String tagText = at;
    char c = '0';
    if(tagPos.getPos(tagText,"name"))
    {
      int iPos = name.indexOf('$');
      int iPosEnd = 0;
      int iPosStart=iPos;
      if(bWml)
      {
        if(iPos >= 0)
        {
          c = name.charAt(iPos+1);
          if(c == '$')
            iPos++;
          else if(c == '(')
            iPos = name.indexOf('$', iPos+1);
        }
        iPosStart = iPos;
      }
      if(iPos >= 0) // Only when there are parameters to process
      {
        while(iPos >= 0)
        {
          StringBuffer sBuf = new StringBuffer("$");
          // Read the field name
          ++iPos;
          while(iPos < name.length())
          {
            c = name.charAt(iPos);
            if(UniDnr.CharOK(c))
            {
              if(c == '$') // A new parameter that has abutted this one
                break;
              if(c == '.') // A new parameter separated with '.'
                break;
              sBuf.append(c);
              iPos++;
            }
            else
              break;
          }
          // Fields followed by '=' are left out, as in countParameter.
          if(c != '=')
          { // Add the field name to the query

            // The stored value keeps its leading '$', for example "$price".
            UData.addParNoDuplDataFromIx("wts.RETFIELD", sBuf.toString(), iFromIx);
          }
          iPosEnd = iPos;
          // Searching from iPosEnd, not one past it, lets a '$' that stopped the scan start the
          // next reference, so "$a$b" requests both $a and $b.
          iPosStart = iPos=name.indexOf('$',iPosEnd);
          if(bWml)
          {
            if(iPos >= 0)
            {
              c = name.charAt(iPos+1);
              if(c == '$')
                iPos++;
              else if(c == '(')
                iPos = name.indexOf('$', iPos+1);
            }
            iPosStart = iPos;
          }
        }
      }
    }
    if(tagPos.getPos(tagText,"content"))
    {
      int iPos = content.indexOf('$');
      int iPosEnd = 0;
      int iPosStart=iPos;
      if(bWml)
      {
        if(iPos >= 0)
        {
          c = content.charAt(iPos+1);
          if(c == '$')
            iPos++;
          else if(c == '(')
            iPos = content.indexOf('$', iPos+1);
        }
        iPosStart = iPos;
      }
      // Returning here skips nothing, since the CONTENT scan is the last step.
      if(iPos < 0) // No parameters to process
        return;
      while(iPos >= 0)
      {
        StringBuffer sBuf = new StringBuffer("$");
        // Read the field name
        ++iPos;
        while(iPos < content.length())
        {
          c = content.charAt(iPos);
          if(UniDnr.CharOK(c))
          {
            if(c == '$') // A new parameter that has abutted this one
              break;
            if(c == '.') // A new parameter separated with '.'
              break;
            sBuf.append(c);
            iPos++;
          }
          else
            break;
        }
        if(c != '=')
        { // Add the field name to the query

          UData.addParNoDuplDataFromIx("wts.RETFIELD", sBuf.toString(), iFromIx);
        }
        iPosEnd = iPos;
        iPosStart=iPos=content.indexOf('$',iPosEnd);
        if(bWml)
        {
          if(iPos >= 0)
          {
            c = content.charAt(iPos+1);
            if(c == '$')
              iPos++;
            else if(c == '(')
              iPos = content.indexOf('$', iPos+1);
          }
          iPosStart = iPos;
        }
      }
    }
  }

  /**
   * Expands NAME and then CONTENT, each pass rebuilding tagText, so the second getPos sees
   * positions in text the first pass has already rewritten. A last pass fills in a $RECIX still
   * left in NAME. Literal text between references is copied as it is.
   */
  public String toString() 
  {
    UniTag tagPos = new UniTag();
    String tagText = at;
    StringBuffer sBuf2 = new StringBuffer(100);
    StringBuffer sBuf3 = new StringBuffer(100);
    char c = '0';
    if(tagPos.getPos(tagText,"name"))
    {
      int iPos = name.indexOf('$');
      int iPosEnd = 0;
      // References that end after this first '?' are treated as parts of a URL query string.
      int iPosQuery = name.indexOf('?');
      int iPosStart=iPos;
      if(iPos >= 0)
      {
        // Copies the tag up to the attribute value and restores the opening quote when getPos
        // reports one through bFnutt.
        sBuf2.append(tagText.substring(0, tagPos.iStart));
        if(tagPos.bFnutt) sBuf2.append("\"");
        while(iPos >= 0)
        {
          StringBuffer sBuf = new StringBuffer("$");
          // Expand the parameter
          ++iPos;
          while(iPos < name.length())
          {
            c = name.charAt(iPos);
            if(UniDnr.CharOK(c))
            {
              if(c == '$') // A new parameter that has abutted this one
                break;
              if(c == '.') // A new parameter separated with '.'
              {
                break;
              }
              sBuf.append(c);
              iPos++;
            }
            else
              break;
          }
          // Store result in place
          sBuf2.append(name.substring(iPosEnd, iPosStart));
          String s1 = sBuf.toString();

          // $TIMESTAMP and $RECIX match in any case; $TIMESTAMP becomes "tmst=" plus the current
          // time in milliseconds.
          if(s1.toUpperCase().equals("$TIMESTAMP"))
          {

            Date now = new Date();
            sBuf2.append(new StringBuffer("tmst=").append(String.valueOf(now.getTime())).toString());
          }
          else if(s1.toUpperCase().equals("$RECIX"))
          {

            sBuf2.append(String.valueOf(udataIndex));
          }
          else if(iPosQuery > 0 && iPos > iPosQuery)
          {
            // Exact-case match. The record's selection fields are joined with '&', asking for the
            // next index after the last one until the result is 0 or less. A field equal to the
            // one just written is skipped, so only consecutive repeats are removed.
            if(s1.equals("$SELECT"))
            {
              boolean bOne = false;
              int iIndex = 0;
              String selfield = "";

              while(true) {
                iIndex = UReply.thereIsASelectionField(iIndex+1,udataIndex);
                if(iIndex <= 0)break;
                if(!selfield.equals(UReply.getSelectionField(iIndex))) {
                  if(bOne) {
                    sBuf2.append("&") ;
                  }
                  sBuf2.append(encodeSpecials(UReply.getSelectionField(iIndex)));
                  selfield = UReply.getSelectionField(iIndex);
                  bOne = true;
                }
              }
            }
            else
            {
              // The reference name itself is kept, so "?$id" becomes "?$id=" plus the encoded
              // value of $id.
              sBuf2.append(s1);
              if(c != '=')
              {
                sBuf2.append('=');
                sBuf2.append(encodeSpecials(UReply.findinRecord(s1, udataIndex)));
              }
              else
              {
                // Check for more parameters, handle them as multiple fields
                if((iPos+1 < name.length()) && (name.charAt(iPos+1) == '$'))
                  {
                    // Found more parameters, process them
                    // Build up the list of fieldnames
                    iPos++;
                      // For "?$a=$b" this reads b, so the output is "?$a=" plus the encoded value
                      // of $b, and the source '=' is dropped because iPosEnd moves past $b. When
                      // '=' is not followed by '$', nothing is added and the '=' is copied later
                      // as literal text.
                      sBuf = new StringBuffer("$");
                      // Read the field name
                      ++iPos;
                      while(iPos < name.length())
                      {
                        c = name.charAt(iPos);
                        if(UniDnr.CharOK(c))
                        {
                          if(c == '$') // A new parameter that has abutted this one
                            break;
                          if(c == '.') // A new parameter separated with '.'
                            break;
                          sBuf.append(c);
                          iPos++;
                        }
                        else
                          break;
                      }
                      // Add the next field name to the query string
                      s1 = sBuf.toString();
                      sBuf2.append('=');
                      sBuf2.append(encodeSpecials(UReply.findinRecord(s1, udataIndex)));
                  }
              }
            }
          }
          else
            sBuf2.append(encodeSpecials(UReply.findinRecord(s1, udataIndex)));

          // Outside the query part, the encoded record value has replaced the reference alone. The
          // next search starts at iPosEnd so that an abutting '$' is found.
          iPosEnd = iPos;
          iPosStart=iPos=name.indexOf('$',iPosEnd);
          if(bWml)
          {
            if(iPos >= 0)
            {
              c = name.charAt(iPos+1);
              if(c == '$')
                iPos++;
              else if(c == '(')
                iPos = name.indexOf('$', iPos+1);
            }
            iPosStart = iPos;
          }
        }
        // Only the text after the last reference is passed through encodeSpecials, so a space
        // there becomes %20 while spaces between references stay as they are.
        sBuf2.append(encodeSpecials(name.substring(iPosEnd)));
        if(tagPos.bFnutt) sBuf2.append("\"");
        // tagPos.iEnd marks where the attribute ends, and the rest of the tag follows unchanged.
        sBuf2.append(tagText.substring(tagPos.iEnd));
        // From here on tagText, not at, is searched, because the expansion has shifted every
        // position after NAME.
        tagText = sBuf2.toString();
      }
    }
    if(tagPos.getPos(tagText,"content"))
    {
      // Same expansion as for NAME, except that a value outside the query part is inserted as
      // findinRecord returns it, without encodeSpecials.
      int iPos = content.indexOf('$');
      int iPosEnd = 0;
      int iPosQuery = content.indexOf('?');
      int iPosStart=iPos;
      if(iPos >= 0)
      {
        sBuf3.append(tagText.substring(0, tagPos.iStart));
        if(tagPos.bFnutt) sBuf3.append("\"");
        while(iPos >= 0)
        {
          StringBuffer sBuf = new StringBuffer("$");
          // Expand the parameter
          ++iPos;
          while(iPos < content.length())
          {
            c = content.charAt(iPos);
            if(UniDnr.CharOK(c))
            {
              if(c == '$') // A new parameter that has abutted this one
                break;
              if(c == '.') // A new parameter separated with '.'
              {
                break;
              }
              sBuf.append(c);
              iPos++;
            }
            else
              break;
          }
          // Store result in place
          sBuf3.append(content.substring(iPosEnd, iPosStart));
          String s1 = sBuf.toString();


          if(s1.toUpperCase().equals("$TIMESTAMP"))
          {

            Date now = new Date();
            sBuf3.append(new StringBuffer("tmst=").append(String.valueOf(now.getTime())).toString());
          }
          else if(s1.toUpperCase().equals("$RECIX"))
          {

            sBuf3.append(String.valueOf(udataIndex));
          }
          else if(iPosQuery > 0 && iPos > iPosQuery)
          {
            if(s1.equals("$SELECT"))
            {
              boolean bOne = false;
              int iIndex = 0;
              String selfield = "";

              while(true) {
                iIndex = UReply.thereIsASelectionField(iIndex+1,udataIndex);
                if(iIndex <= 0)break;
                if(!selfield.equals(UReply.getSelectionField(iIndex))) {
                  if(bOne) {
                    sBuf3.append("&") ;
                  }
                  sBuf3.append(encodeSpecials(UReply.getSelectionField(iIndex)));
                  selfield = UReply.getSelectionField(iIndex);
                  bOne = true;
                }
              }
            }
            else
            {
              sBuf3.append(s1);
              if(c != '=')
              {
                sBuf3.append('=');
                sBuf3.append(encodeSpecials(UReply.findinRecord(s1, udataIndex)));
              }
              else
              {
                // Check for more parameters, handle them as multiple fields
                if((iPos+1 < content.length()) && (content.charAt(iPos+1) == '$'))
                  {
                    // Found more parameters, process them
                    // Build up the list of fieldnames
                    iPos++;
                      sBuf = new StringBuffer("$");
                      // Read the field name
                      ++iPos;
                      while(iPos < content.length())
                      {
                        c = content.charAt(iPos);
                        if(UniDnr.CharOK(c))
                        {
                          if(c == '$') // A new parameter that has abutted this one
                            break;
                          if(c == '.') // A new parameter separated with '.'
                            break;
                          sBuf.append(c);
                          iPos++;
                        }
                        else
                          break;
                      }
                      // Add the next field name to the query string
                      s1 = sBuf.toString();
                      sBuf3.append('=');
                      sBuf3.append(encodeSpecials(UReply.findinRecord(s1, udataIndex)));
                  }
              }
            }
          }
          else
            sBuf3.append(UReply.findinRecord(s1, udataIndex));

          iPosEnd = iPos;
          iPosStart=iPos=content.indexOf('$',iPosEnd);
          if(bWml)
          {
            if(iPos >= 0)
            {
              c = content.charAt(iPos+1);
              if(c == '$')
                iPos++;
              else if(c == '(')
                iPos = content.indexOf('$', iPos+1);
            }
            iPosStart = iPos;
          }
        }
        sBuf3.append(encodeSpecials(content.substring(iPosEnd)));
        if(tagPos.bFnutt) sBuf3.append("\"");
        sBuf3.append(tagText.substring(tagPos.iEnd));
        tagText = sBuf3.toString();
      }
    }
    // Special for the TAG with $RECIX
    if(tagPos.getPos(tagText,"name"))
    {
      String sName = tagText.substring(tagPos.iStartData, tagPos.iEndData); // NAME as expanded above
      if(name != null)  {
        if(!name.equals(""))
        {
          // Only the first exact-case "$RECIX" is replaced; 6 is its length, so the text after it
          // resumes at iPos+6. For example, "row$RECIX" with udataIndex 3 becomes "row3".
          int iPos = sName.indexOf("$RECIX");
          if(iPos >= 0)
          {
            sBuf3 = new StringBuffer(100);
            sBuf3.append(tagText.substring(0,tagPos.iStart));
            if(tagPos.bFnutt) sBuf3.append("\"");
            sBuf3.append(sName.substring(0,iPos));
            sBuf3.append(String.valueOf(udataIndex));
            sBuf3.append(sName.substring(iPos+6));
            if(tagPos.bFnutt) sBuf3.append("\"");
            sBuf3.append(tagText.substring(tagPos.iEnd));
            tagText = sBuf3.toString();
          }
        }
      }
    }

    return tagText;

  }

  /**
   * Percent-escapes a fixed set of characters in values placed into the tag; all other characters,
   * including '%' and '&', pass through unchanged.
   */
  public static String encodeSpecials(String inString)
  {
    StringBuffer sBuff = new StringBuffer();
    // inString must not be null, because its length is read directly.
    for(int ix=0; ix < inString.length(); ix++)
    {
      char c = inString.charAt(ix);
      switch (c)
      {
      // Eight char codes above 127 are written as '%' plus their own two-digit hex code, so 229
      // becomes %E5. This is single-byte escaping, not the multi-byte UTF-8 form.
      case 197:
        sBuff.append("%C5");
        break;
      case 229:
        sBuff.append("%E5");
        break;
      case 196:
        sBuff.append("%C4");
        break;
      case 228:
        sBuff.append("%E4");
        break;
      case 214:
        sBuff.append("%D6");
        break;
      case 246:
        sBuff.append("%F6");
        break;
      case 201:
        sBuff.append("%C9");
        break;
      case 233:
        sBuff.append("%E9");
        break;
      // '+' is escaped because in a query string it would otherwise be read back as a space.
      case '+':
        sBuff.append("%2B");
        break;
      case ' ':
        sBuff.append("%20");
        break;
      default:
        sBuff.append(c);
      }
    }
    return sBuff.toString();
  }

}
