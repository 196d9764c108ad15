/*
 * Rewrites the opening part of a markup tag by filling in $-prefixed field references in its name
 * and id attributes with values from a record. The constructor cuts the tag at its first '>',
 * reads both attribute values through UniTag and counts their references, which hasData uses to
 * decide whether the tag is shown. toQuery registers the fields the attributes refer to with
 * UnikumData under "wts.RETFIELD". toString builds the tag text from UnikumReply's record at
 * udataIndex, handling name, then id, then a leftover $RECIX in name. encodeSpecials and
 * escapeMarkup encode each substituted value for a URL and then for markup.
 */
import java.io.IOException;
import java.util.Date;

public class DIVTag {

	/**
	 * When true, a '$' followed by '$' or '(' is handled specially while searching for references:
	 * after "$$" the scan starts behind the second '$', and after "$(" the search moves on to the
	 * next '$'.
	 */
	private boolean bWml;
	private boolean timestamp;
	/**
	 * The cut tag text that every attribute lookup and toString work on.
	 */
	private String at;
  /**
   * Raw values of the id and name attributes as read from at, or null when absent; toQuery and
   * toString scan these for $ references.
   */
  private String id;
  private String name;
  /**
   * Number of counted $ references in name and id together; hasData tests it.
   */
  private int numpar;
  /**
   * Record index passed to UReply.findinRecord and thereIsASelectionField, and written out in
   * place of $RECIX.
   */
  private int udataIndex;
  /**
   * Passed through to UnikumData.addParNoDuplDataFromIx in toQuery.
   */
  private int iFromIx;
  private UnikumData UData;
  private UnikumReply UReply;
  
  private static boolean bDEBUG = false ;

	
	/**
	 * Same as the full constructor with timestamp set to false.
	 */
	public DIVTag(boolean bWml ,
								String tag ,
								UnikumData UData ,
								UnikumReply uReply,
								int index ,
								int iFromIx ) throws IOException {
		this( bWml , tag, UData, uReply, index, iFromIx , false );
	}

	public DIVTag(boolean bWml ,
								String tag ,
								UnikumData UData ,
								UnikumReply uReply,
								int index ,
								int iFromIx ,
								boolean timestamp ) {
    // Keeps the tag up to and including the first '>'; a tag without '>' gives indexOf -1, so
    // substring(0, 0) makes at the empty string.
    this.at = tag.substring( 0 , tag.indexOf('>')+1 ) ;
    this.bWml = bWml ;
    this.timestamp = timestamp ;
    this.UData = UData ;
    this.UReply = uReply ;
    this.udataIndex = index ;
    this.iFromIx = iFromIx ;
    id = readParameter(at, "id");
    name = readParameter(at, "name");
    // Appending a space turns a null value into "null ", which holds no '$' and counts 0. It also
    // keeps a character after a trailing '$', so the WML look-ahead charAt(iPos + 1) stays in
    // range.
    numpar = countParameter(name + " ");
    numpar += countParameter(id + " ");
	}
	
  /**
   * Looks up key in tag with UniTag.getPos and returns the text between iStartData and iEndData,
   * or null when getPos reports the key missing.
   */
  String readParameter(String tag, String key ) {
    UniTag tagPos = new UniTag(  );
    // hämtar positioner och parameterns värde
    if ( tagPos.getPos(tag, key) ) {
       return tag.substring( tagPos.iStartData , tagPos.iEndData ) ;
    }
    else {
       return null ;
    }
	}

  /**
   * Counts $ references: from each '$' it scans while UniDnr.CharOK accepts the characters, and
   * counts the reference unless the scan stopped on '='. If CharOK accepts letters but not '=' or
   * space, "$A=1 $B " counts only $B, giving 1.
   */
  int countParameter( String nameString ){
     char c = '0' ;
     if ( nameString == null )
        return 0 ;
     int iPos = nameString.indexOf('$');
     if (bWml){
       c = nameString.charAt(iPos + 1);
       if (c == '$') {
         iPos = iPos + 1 ;
       } else if (c == '('){
         iPos = nameString.indexOf('$',iPos+1);    // annat argument inom parentes
       }
     }
     // No '$' at all, or in WML a "$(" with no later '$', means no references.
     if (iPos < 0)
       return 0;

     int iNum = 0;  
     while (iPos >= 0){
       iPos++ ;
       for (;iPos< nameString.length() ; iPos++){
         c = nameString.charAt(iPos);
         if (!UniDnr.CharOK(c)) {
           break;
         }   
       }
       if (c != '='){
         iNum = iNum + 1 ;
       }
       // The next search starts one past the stopping character, so that character is never itself
       // taken as the next reference start.
       iPos = nameString.indexOf('$',iPos+1);
       if (bWml && iPos >= 0 && iPos < nameString.length()){
         c = nameString.charAt(iPos + 1);
         if (c == '$') {
           iPos = iPos + 1 ;
         } else if (c == '('){
           iPos = nameString.indexOf('$',iPos+1);    // annat argument inom parentes
         }
       }   
     }
     return iNum;
	}
	
	// true om man ska visa taggen
	public boolean hasData(){
    if ((numpar > 0 ) || 
		    (name!=null && name.indexOf("$") != -1)){
      return true ;
    } else {
        return false ;
    }
	}


/**
 * For name and then id, hands each $ reference not followed by '=' to UData under "wts.RETFIELD",
 * together with iFromIx and with its '$' kept. A reference ends at the first character CharOK
 * rejects, at '$' or at '.', so "$KUND.NAMN" registers "$KUND".
 */
public void toQuery(){  // utför ev. sqlfrågor i tag
   int iPosEnd  ;
   int iPosStart ;
   int iPos      ;
   char c = '0' ;
   String s ;
   s = at ;

	 // Hantera namnparametern om någon finns
	 UniTag tagPos = new UniTag( );

	 // getPos finding the attribute in at means readParameter found it in the same text, so name
	 // is non-null inside this block.
	 if( tagPos.getPos(s, "name") ) {
       iPosEnd  = 0 ; 
       iPosStart = iPos = name.indexOf('$');
       // In WML mode the first reference gets the "$$" and "$(" handling before the loop starts.
       if (bWml){
         if (iPos >= 0) {
           c = name.charAt(iPos + 1);
           if (c == '$') {
             iPos = iPos + 1 ;
           } else if (c == '('){
             iPos = name.indexOf("$", iPos+1)   ;  
           }
         }
         iPosStart = iPos ;
       }                       
       if (iPos >= 0) {
          while (iPos >= 0){
             StringBuffer sBuf = new StringBuffer("$");
             iPos = iPos + 1 ;
             for (;iPos< name.length() ; iPos++){
               c = name.charAt(iPos);
               if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                 break;
               }   
               sBuf.append( c );
             }
             if( c != '=' ) {
                // addera sträng med fältnamn
                UData.addParNoDuplDataFromIx("wts.RETFIELD",sBuf.toString(),iFromIx);
             }
             iPosEnd = iPos ;
             // Unlike countParameter, the next search starts at the stopping character itself, so
             // in "$A$B" the '$' that ended $A starts $B.
             iPos = name.indexOf('$',iPos);
             iPosStart = iPos ;
             if (bWml){
               if (iPos >= 0) {
                 c = name.charAt(iPos + 1);
                 if (c == '$') {
                   iPos = iPos + 1 ;
                 } else if (c == '('){
                   iPos = name.indexOf("$", iPos+1)   ;  
                 }
               }
               iPosStart = iPos ;
             }
          }
       }
	 }

   // Hantera idparametern om någon finns
	 if( tagPos.getPos(s, "id") ) {
       iPosEnd  = 0 ; 
       iPosStart = iPos = id.indexOf('$');
       if (bWml){
         if (iPos >= 0) {
           c = id.charAt(iPos + 1);
           if (c == '$') {
             iPos = iPos + 1 ;
           } else if (c == '('){
             iPos = id.indexOf("$", iPos+1)   ;  
           }
         }
         iPosStart = iPos ;
       }                       
       if (iPos >= 0) {
          while (iPos >= 0){
             StringBuffer sBuf = new StringBuffer("$");
             iPos = iPos + 1 ;
             for (;iPos< id.length() ; iPos++){
               c = id.charAt(iPos);
               if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                 break;
               }   
               sBuf.append( c );
             }
             if( c != '=' ) {
                // addera sträng med fältnamn
                UData.addParNoDuplDataFromIx("wts.RETFIELD",sBuf.toString(),iFromIx);
             }
             iPosEnd = iPos ;
             iPos = id.indexOf('$',iPos);
             iPosStart = iPos ;
             if (bWml){
               if (iPos >= 0) {
                 c = id.charAt(iPos + 1);
                 if (c == '$') {
                   iPos = iPos + 1 ;
                 } else if (c == '('){
                   iPos = id.indexOf("$", iPos+1)   ;  
                 }
               }
               iPosStart = iPos ;
             }
          }
       }
	 }


} // toQuery
   
/**
 * Replaces each $ reference in name and id within a copy of at and keeps the rest of the tag.
 * Literal text between references is copied as is; only the text after the last reference goes
 * through encodeSpecials.
 */
public String toString() {
   int iPosEnd = 0;
   int iPosStart;
   int iPos;
   int iPosQuery;
   char c = '0';
   String s;
   StringBuffer sBuf2 = null;
   StringBuffer sBuf3 = null;
   s = at;

	 // Hantera namnparametern om någon finns
	 UniTag tagPos = new UniTag( );

	 if( tagPos.getPos(s, "name") ) {
       iPosEnd  = 0 ; 
       // Position of '?' in name. References after it are written as query pairs; references
       // before it, or every reference when '?' is absent or at index 0, are written as bare
       // values.
       iPosQuery = name.indexOf('?');
       iPosStart = iPos = name.indexOf('$');
       if (iPos >= 0) {
          // The new text starts with everything in s before the attribute value; bFnutt tells
          // whether the value was quoted, so the quote is written back around it.
          sBuf2 = new StringBuffer(s.substring(0,tagPos.iStart));
          if( tagPos.bFnutt ) {
             sBuf2.append( "\"" );
          }
          while (iPos >= 0){
             StringBuffer sBuf = new StringBuffer("$");
             iPos = iPos + 1 ;
             for (;iPos< name.length() ; iPos++){
               c = name.charAt(iPos);
               if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                 break;
               }   
               sBuf.append( c );
             }
             // Copies the literal text from the end of the previous reference up to this
             // reference's '$'.
             sBuf2.append( name.substring( iPosEnd , iPosStart ));
             String s1 = sBuf.toString();
             // $TIMESTAMP matches in any letter case and becomes "tmst=" followed by the current
             // time in milliseconds; $RECIX becomes udataIndex.
             if( s1.toUpperCase().equals( "$TIMESTAMP" )) {
                // addera timestamp
                Date now = new Date(); 
					      sBuf2.append( "tmst=" + String.valueOf( now.getTime()));
             } else if( s1.toUpperCase().equals( "$RECIX" )) {
                // addera reciomdex
					      sBuf2.append( String.valueOf( udataIndex ) );
             } else if( iPosQuery > 0 && iPos > iPosQuery ) {
                // addera sträng med fältnamn
                if( s1.equals( "$SELECT" )) {
                   boolean bOne = false ;
                   int iIndex = 0 ;
                   String selfield = "" ;
                   // Asks for the next selection field from iIndex + 1 and stops when the answer
                   // is 0 or less. A field equal to the one written just before is skipped; the
                   // others are encoded and joined with '&'.
                   while( ( iIndex = UReply.thereIsASelectionField( iIndex + 1 , udataIndex )) > 0 ) {
                      if( !selfield.equals( UReply.getSelectionField( iIndex ))) {
                         if( bOne ) {
                            sBuf2.append( "&" );
                         }
                         sBuf2.append( escapeMarkup( encodeSpecials(UReply.getSelectionField( iIndex ))));
                         selfield = UReply.getSelectionField( iIndex ) ; 
                         bOne = true ;
                      }
                   }
                } else {
					         // A query reference keeps its own name, so "$KUND" stays "$KUND";
					         // when it is not followed by '=', "=" and the record value are added,
					         // giving "$KUND=value".
					         sBuf2.append( s1 );
                   if ( c != '=' ) {
					            sBuf2.append( '=' );
					            String s2 = UReply.findinRecord( s1, udataIndex );
					            sBuf2.append( escapeMarkup( encodeSpecials( s2) ));
                   } else if( iPos + 1 < name.length() ) {
					            if( name.charAt( iPos + 1 ) == '$' ) {
                         // Steps over '=' and the second '$', so the scan starts at the second
                         // name.
                         iPos += 1 ;
                         sBuf = new StringBuffer("$");
                         iPos = iPos + 1 ;
                         for (;iPos< name.length() ; iPos++){
                            c = name.charAt(iPos);
                            if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                               break;
                            }   
                            sBuf.append( c );
                         }
                         s1 = sBuf.toString();
                         sBuf2.append( '=' );
                         String s2 = UReply.findinRecord( s1, udataIndex );
                         sBuf2.append( escapeMarkup( encodeSpecials( s2) ));
					            }
                   } 
                }
             } else {
                // addera datafältet
                String s2 = UReply.findinRecord(s1, udataIndex);
                sBuf2.append( escapeMarkup( encodeSpecials( s2 )));
             }
             iPosEnd = iPos ;
             // The search starts at the stopping character, so back-to-back references are each
             // found.
             iPos = name.indexOf('$',iPos);
             iPosStart = iPos ;
             // In WML, after "$$" iPosStart is the second '$', so the first '$' is copied as
             // literal text. After "$(" everything up to the next '$' is copied as literal text.
             if (bWml){
               if (iPos >= 0) {
                 c = name.charAt(iPos + 1);
                 if (c == '$') {
                   iPos = iPos + 1 ;
                 } else if (c == '('){
                   iPos = name.indexOf("$", iPos+1)   ;  
                 }
               }
               iPosStart = iPos ;
             }
          }
          // Då det inte fanns något mer att söka så kopieras slutet av namnet
          sBuf2.append( encodeSpecials( name.substring( iPosEnd )));
          // addera tag efter "name" om nutt
          if( tagPos.bFnutt ) {
             sBuf2.append( "\"" );
          }
          // addera återstoden av s
          sBuf2.append( s.substring( tagPos.iEnd ));
          // här kopiera nya s från sBuf2
          s = sBuf2.toString();
       }
	 }

   // Hantera idparametern om någon finns
	 if( tagPos.getPos(s, "id") ) {
       iPosEnd  = 0 ; 
       iPosQuery = id.indexOf('?');
       iPosStart = iPos = id.indexOf('$');
       if (iPos >= 0) {
          sBuf3 = new StringBuffer(s.substring(0,tagPos.iStart));
          if( tagPos.bFnutt ) {
             sBuf3.append( "\"" );
          }
          while (iPos >= 0){
             StringBuffer sBuf = new StringBuffer("$");
             iPos = iPos + 1 ;
             for (;iPos< id.length() ; iPos++){
               c = id.charAt(iPos);
               if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                 break;
               }   
               sBuf.append( c );
             }
             sBuf3.append( id.substring( iPosEnd , iPosStart ));
             String s1 = sBuf.toString();
             if( s1.toUpperCase().equals( "$TIMESTAMP" )) {
                // addera timestamp
                Date now = new Date(); 
					      sBuf3.append( "tmst=" + String.valueOf( now.getTime()));
             } else if( s1.toUpperCase().equals( "$RECIX" )) {
                // addera reciomdex
					      sBuf3.append( String.valueOf( udataIndex ) );
             } else if( iPosQuery > 0 && iPos > iPosQuery ) {
                // addera sträng med fältnamn
                if( s1.equals( "$SELECT" )) {
                   boolean bOne = false ;
                   int iIndex = 0 ;
                   String selfield = "" ;
                   while( ( iIndex = UReply.thereIsASelectionField( iIndex + 1 , udataIndex )) > 0 ) {
                      if( !selfield.equals( UReply.getSelectionField( iIndex ))) {
                         if( bOne ) {
                            sBuf3.append( "&" );
                         }
                         sBuf3.append( escapeMarkup( encodeSpecials(UReply.getSelectionField( iIndex ))));
                         selfield = UReply.getSelectionField( iIndex ) ; 
                         bOne = true ;
                      }
                   }
                } else {
					         sBuf3.append( s1 );
                   if ( c != '=' ) {
					            sBuf3.append( '=' );
					            sBuf3.append( escapeMarkup( encodeSpecials( UReply.findinRecord( s1, udataIndex ) )));
                   } else if( iPos + 1 < id.length() ) {
					            if( id.charAt( iPos + 1 ) == '$' ) {
                         iPos += 1 ;
                         sBuf = new StringBuffer("$");
                         iPos = iPos + 1 ;
                         for (;iPos< id.length() ; iPos++){
                            c = id.charAt(iPos);
                            if (!UniDnr.CharOK(c) || c=='$' || c== '.') {
                               break;
                            }   
                            sBuf.append( c );
                         }
                         s1 = sBuf.toString();
                         sBuf3.append( '=' );
                         sBuf3.append( escapeMarkup( encodeSpecials( UReply.findinRecord( s1, udataIndex ))) );
					            }
                   } 
                }
             } else {
                // addera datafältet
                String s2 = UReply.findinRecord( s1, udataIndex ) ;
                sBuf3.append( escapeMarkup( encodeSpecials( s2 )));
             }
             iPosEnd = iPos ;
             iPos = id.indexOf('$',iPos);
             iPosStart = iPos ;
             if (bWml){
               if (iPos >= 0) {
                 c = id.charAt(iPos + 1);
                 if (c == '$') {
                   iPos = iPos + 1 ;
                 } else if (c == '('){
                   iPos = id.indexOf("$", iPos+1)   ;  
                 }
               }
               iPosStart = iPos ;
             }
          }
          // Då det inte fanns något mer att söka så kopieras slutet av namnet
          sBuf3.append( encodeSpecials( id.substring( iPosEnd )));
          // addera tag efter "id" om nutt
          if( tagPos.bFnutt ) {
             sBuf3.append( "\"" );
          }
          // addera återstoden av s
          sBuf3.append( s.substring( tagPos.iEnd ));
          // här kopiera nya s från sBuf3
          s = sBuf3.toString();
       }
	 }
	 // Second pass on name. It works on the value that the first pass wrote and replaces a
	 // "$RECIX" still left in it by the record index. The 6 is the length of "$RECIX".
	 if( tagPos.getPos( s, "name" )) {
      String sName = s.substring( tagPos.iStartData, tagPos.iEndData );
      if( name != null && !name.equals( "" )) {
         // byt ut eventuellt $RECIX
         int iPos2 = sName.indexOf( "$RECIX" );
         if( iPos2 >= 0 ) {
            sBuf3 = new StringBuffer( 100 );
            sBuf3.append( s.substring( 0, tagPos.iStart ));
            if( tagPos.bFnutt ) {
               sBuf3.append( "\"" );
            }
            sBuf3.append( sName.substring( 0 , iPos2 ));
            sBuf3.append( String.valueOf( udataIndex ));
            // Only the first remaining $RECIX is replaced.
            sBuf3.append( sName.substring( iPos2 + 6 ));
            if( tagPos.bFnutt ) {
               sBuf3.append( "\"" );
            }
            sBuf3.append( s.substring( tagPos.iEnd ));
            s = sBuf3.toString();
         }
      }
   } 
   return s ;
}


/**
 * Percent-encodes space, '+' and the eight listed accented letters by their char value in hex. For
 * example, (char) 196 is 0xC4, and "Å b+" becomes "%C5%20b%2B". Every other character is copied
 * unchanged. A null input throws a NullPointerException at length().
 */
public static String encodeSpecials( String inString ) {
   StringBuffer sBuff = new StringBuffer( );
   for( int ix = 0 ; ix < inString.length() ; ix ++ ) {
      char c = inString.charAt( ix ) ;
      switch( c ) {
         case (char) 196 : 			// Ä
             sBuff.append( "%C4" );
             break;
         case (char) 197 : 			// Å
             sBuff.append( "%C5" );
             break;
         case (char) 201 : 			// É
             sBuff.append( "%C9" );
             break;
         case (char) 214 : 			// Ö
             sBuff.append( "%D6" );
             break;
         case (char) 228 : 			// ä
             sBuff.append( "%E4" );
             break;
         case (char) 229 : 			// å
             sBuff.append( "%E5" );
             break;
         case (char) 233 : 			// é
             sBuff.append( "%E9" );
             break;
         case (char) 246 : 			// ö
             sBuff.append( "%F6" );
             break;
         case (char) 32 : 				// ' '
             sBuff.append( "%20" );
             break;
         case (char) 43 : 				// +
             sBuff.append( "%2B" );
             break;
         default :
             sBuff.append( c );
             break;
       }
   }
   return sBuff.toString();
}

/**
 * A null input returns null. The tag's callers apply this after encodeSpecials, so the percent codes
 * pass through unchanged and no entity gets percent encoded. Example: "a&b c" becomes "a&amp;b%20c"
 * after both. us_pyra.showErr uses it alone.
 */
static String escapeMarkup( String inString ) {
   if( inString == null ) {
      return null ;
   }
   // The initial capacity is the input length; the buffer grows as entities lengthen the text.
   StringBuffer sBuff = new StringBuffer( inString.length() );
   for( int ix = 0 ; ix < inString.length() ; ix ++ ) {
      char c = inString.charAt( ix ) ;
      switch( c ) {
         case '&' :
             sBuff.append( "&amp;" );
             break;
         case '<' :
             sBuff.append( "&lt;" );
             break;
         case '>' :
             sBuff.append( "&gt;" );
             break;
         case '"' :
             sBuff.append( "&quot;" );
             break;
         case '\'' :
             sBuff.append( "&#39;" );
             break;
         default :
             sBuff.append( c );
             break;
      }
   }
   return sBuff.toString();
}

}
