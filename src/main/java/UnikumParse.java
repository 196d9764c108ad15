/*
 * Renders HTML or WML templates by streaming them to a PrintWriter while filling in record fields,
 * session values and language texts, and can also pre-scan the same template to collect the data
 * it needs. ParseHtmlFile and ScanHtmlFile load the template from a directory on disk, checked to
 * stay under its root, or from the servlet context, read it whole as ISO-8859-1 into a UniString,
 * and pass it to parsePage or scanPage. Both walkers split the text into '<...>' tags, '[...]'
 * bracket tags and '$' fields, and track nested SECTION blocks in the shared sectionTag/tagLevel
 * fields and nested IF blocks in a stack. They must stay in step, so that the fields scanPage
 * requests are the ones parsePage prints. parsePage repeats record bodies by marking the input at
 * <RECORD and rewinding to that mark at </RECORD, and sends all output through Print, which
 * suppresses text inside a false IF branch.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * One instance carries the state of one render or scan: the output writer, the template name, the
 * section stack and parsePage's IF stack.
 */
class UnikumParse
{
	/**
	 * The dollar sign that starts a data field; iDI is its character code, used when comparing the
	 * ints returned by UniString.read.
	 */
	final String sDI="$";
	final int iDI=36;
	/**
	 * Destination of every Print call; only ParseHtmlFile sets it, so nothing may be printed
	 * before that.
	 */
	PrintWriter m_out=null;
	/**
	 * Template name as the caller gave it, possibly without extension; parsePage also tests it to
	 * choose the sys_stat and tree/js extras.
	 */
	String m_sHtmlTemplate=null;
	InputStream m_in;
	/**
	 * WML mode changes how '$(' and '$$' are read and leaves out the BASE and script lines that
	 * HTML pages get after <HEAD.
	 */
	boolean bWml = false;
	/**
	 * m_sPar replaces the first '[p]' in HEAD, META, INPUT, IMG, A, TEXTAREA, FORM, DIV and SPAN
	 * tags and is passed on to showSys_STAT.
	 */
	String m_lang, m_sPar;
	boolean m_bSSL=false;
	/**
	 * URL of the template resource when it is loaded from the servlet context; templates read from
	 * disk do not set it.
	 */
	URL m_documentBase = null;

	/**
	 * Stack of open SECTION tags with one slot per nesting level; tagLevel counts the open
	 * sections, so the innermost is sectionTag[tagLevel-1]. scanPage and parsePage both use these
	 * fields, so a template with unbalanced sections leaves tagLevel non-zero for any later call
	 * on the same object.
	 */
	SECTIONTag [] sectionTag = new SECTIONTag[20];
	int tagLevel = 0;

	/**
	 * IF stack of parsePage, which Print also reads to decide whether output is suppressed;
	 * scanPage keeps its own local copy.
	 */
	IFTag [] ifTag = new IFTag[20];
	int ifLevel = 0;
	/**
	 * bIfelseOK[ifLevel] tells whether the current position lies in an active branch; it is
	 * recomputed from the innermost IFTag before each '<' tag is handled.
	 */
	boolean [] bIfelseOK = new boolean[20];

	/**
	 * Only stores settings; no template is read until ParseHtmlFile or ScanHtmlFile is called.
	 */
	UnikumParse(boolean bWml, String sLang, String sPar, boolean bSSL) {
		this.bWml = bWml;
		m_bSSL=bSSL;
		m_lang = sLang;
		m_sPar = sPar;
	}
	/**
	 * Builds one instance with fixed arguments and does nothing else.
	 */
	public static void main(String args[]){
		new UnikumParse(false,"sv","",false);
	}

	/**
	 * Returns the extension to append: empty when the name has a dot after its first character,
	 * otherwise '.htm'. So 'list' becomes 'list.htm' and 'list.html' stays as it is, while '.x'
	 * still gets '.htm' because indexOf returns 0 there.
	 */
	private String Ext(String sFileName){
		if(sFileName.indexOf(".")>0) return "";
		return ".htm";
	}
	/**
	 * Resolves the template under sBase and throws unless its canonical path lies inside the
	 * canonical base. Both paths are canonicalized, so '..' segments are resolved before the
	 * comparison, and a separator is appended to the base so that a sibling such as 'rootx' does
	 * not count as inside 'root'.
	 */
	private FileInputStream openTemplateFile(String sBase) throws IOException {
		File base = new File(sBase).getCanonicalFile();
		File file = new File(sBase+m_sHtmlTemplate+Ext(m_sHtmlTemplate)).getCanonicalFile();
		String sBasePath = base.getPath();
		if(!sBasePath.endsWith(File.separator)) sBasePath += File.separator;
		if(!file.getPath().startsWith(sBasePath))
			throw new IOException("Template outside root: "+m_sHtmlTemplate);
		return new FileInputStream(file);
	}
	/**
	 * Loads the named template and renders it to toClient through parsePage, returning false if
	 * the template cannot be opened or read. A sHomedir of "0" selects the servlet context as the
	 * source. Any other value is a filesystem prefix joined to sRoot by plain concatenation, so
	 * the two must join into a valid path.
	 */
	public boolean ParseHtmlFile(UnikumReply Reply,PrintWriter toClient, HttpSession session,
		String sURL,String sRoot,
		 String sHtmlTemplate, String sHomedir, String sWtsStatus, boolean bUseDynacount){
		// The output and the template name go into fields because Print and parsePage read them
		// from there rather than taking them as arguments.
		m_out=toClient;
		m_sHtmlTemplate=sHtmlTemplate;
		try{
		    if(!sHomedir.equals("0")){
		    // home is a drive or a directory
		    	m_in=openTemplateFile(sHomedir+sRoot);
		    }else{
		    	// the servlet's own pages, not the host that the request names
		    	sRoot=sRoot.replace('\\','/');

                                
		    	// Servlet context resource paths use forward slashes and start with '/', which is
		    	// why backslashes are replaced above and a slash is put in front here.
		    	String path= "/"+ sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate);
                                m_documentBase = session.getServletContext().getResource(path);
                                // getResource returns null for a missing resource; throwing
                                // FileNotFoundException sends that case to the IOException
                                // handler, which logs it and returns false.
                                if (m_documentBase == null) throw new FileNotFoundException(path);
                                m_in = m_documentBase.openStream();
                               	}
                                
			// The whole template is buffered because parsePage rewinds the input to a mark for
			// every repeated record.
			UniString sUniStr = new UniString(6000);
			sUniStr.append(readEverything(m_in,-1));
			m_in.close();

				boolean bParsed = parsePage(sURL,sRoot,Reply, sUniStr,sWtsStatus,session,bUseDynacount); 
				return bParsed;
                       }catch(MalformedURLException e){
			// MalformedURLException extends IOException, so it has to be caught before the general
			// handler; here it returns false without logging.
			return false;
		}catch(IOException e){
			us_pyra.uLog.Log("S","UParse.ParseHtmlFile - IOException: "+e);
			// Closes the stream if the failure came after it was opened; a second failure on close
			// is ignored.
			try { if (m_in != null) m_in.close(); } catch (IOException c) {}
			return false;
		}
	}
	/**
	 * Renders a template with status "0" and without the dynamic count override, so </BODY passes
	 * through unchanged except on sys_stat templates.
	 */
	public boolean ShowHtmlFile(UnikumReply Reply,PrintWriter toClient, HttpSession session,
		String sURL,String sRoot,
		 String sHtmlTemplate, String sHomedir){
	 return ParseHtmlFile(Reply,toClient,session,sURL,sRoot,sHtmlTemplate, sHomedir,"0",false);
	}
	//scans the template for sections and fields and emits them to Query
	public boolean ScanHtmlFile(UnikumData Query,
		String sURL,String sRoot,
		 String sHtmlTemplate, String sHomedir, HttpSession session, boolean bUseDynacount){
		// Loads the template by the same rules as ParseHtmlFile, but the text is only scanned and
		// nothing is written to a client.
		m_sHtmlTemplate=sHtmlTemplate;

		try{
			if(!sHomedir.equals("0")){
				m_in=openTemplateFile(sHomedir+sRoot);
			}else{
		    	// the servlet's own pages, not the host that the request names
		    	sRoot=sRoot.replace('\\','/');

                m_documentBase = session.getServletContext().getResource("/"+sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate));
                if (m_documentBase == null) throw new FileNotFoundException(m_sHtmlTemplate);
                m_in = m_documentBase.openStream();
			}
			UniString sUniStr = new UniString(6000);
			sUniStr.append(readEverything(m_in,-1));
			m_in.close();

			return scanPage(Query, sUniStr,session,bUseDynacount);

		}catch(MalformedURLException e){
			// Unlike ParseHtmlFile, this method logs a malformed URL before returning false.
			us_pyra.uLog.Log("ScanHtmlFile MalformedURLException: "+e.getMessage());
			return false;
		}catch(IOException e){
			us_pyra.uLog.Log("ScanHtmlFile IOException: "+e.getMessage());
			try { if (m_in != null) m_in.close(); } catch (IOException c) {}
			return false;
		}

	}

	/**
	 * Walks the template the way parsePage does but writes nothing. It appends to Query the
	 * parameters the backend needs: one group of wts.* values per SECTION, RECORD markers, and a
	 * wts.RETFIELD for each data field used inside a section. Each RETFIELD is added with the
	 * section's read-records value as start index. That value is set to Query.getParCount() at the
	 * section start and after each <RECORD and </RECORD, so each request follows the position of
	 * the latest marker.
	 */
	public boolean scanPage(UnikumData Query, UniString in,HttpSession session, boolean bUseDynacount)
		throws IOException {

		// The IF state is local so that scanning leaves the fields used by Print untouched;
		// conditions are evaluated against Query here instead of a reply.
		IFTag [] ifTag_sp = new IFTag[20];
		int ifLevel_sp = 0;
		boolean [] bIfelseOK_sp = new boolean[20];

		int firstChar;
		while((firstChar=in.read())!=-1){
			// Only '<', '$' and '[' can start a token; every other character is skipped.
			if(!(firstChar=='<' || firstChar==iDI || firstChar=='[')) continue;
			int secondChar=in.read();
			// As in parsePage, a marker followed by a space is plain text.
			if(secondChar==' ') continue;
			if(bWml) {
			// In WML mode '$(' is skipped and '$$' drops its first '$', the same as in parsePage,
			// so both methods see the same fields.
			if(firstChar==iDI && secondChar=='(') continue;
			if(firstChar==iDI && secondChar==iDI) secondChar=in.read();
			}

			if(firstChar=='<') { //<>
				String tag = scanTag(secondChar, in);

				//collect tags only inside an active IF branch
				if(ifLevel_sp>0 ) bIfelseOK_sp[ifLevel_sp] = ifTag_sp[ifLevel_sp-1].UseSection();
				else bIfelseOK_sp[ifLevel_sp] = true;
			//tags to scan for uppercase
				if (tag.toUpperCase().startsWith("<SECTION ")){
					if(bIfelseOK_sp[ifLevel_sp] ){
						// A section opens only inside an active branch, and its </SECTION is gated
						// the same way, so both must lie in active branches for tagLevel to come
						// back down.
						sectionTag[tagLevel] = new SECTIONTag(tag,Query,session);
						Query.addPar("wts.SECTION", sectionTag[tagLevel].sName);
						Query.addPar("wts.COMMAND", sectionTag[tagLevel].sCommand);
						Query.addPar("wts.DATABASE", sectionTag[tagLevel].sDatabase);
						Query.addPar("wts.INDEX", sectionTag[tagLevel].sIndex);
						Query.addPar("wts.KEY", sectionTag[tagLevel].sKey);
						// With dynacount on, wts.COUNT is taken from the session only for the
						// section named in dyncnt_sect, and other sections then get no wts.COUNT
						// at all. With dynacount off, the count parsed from the tag is sent.
						if(bUseDynacount){
							String sect = (String)session.getAttribute("dyncnt_sect");
							if ( sect != null && sect.equals(sectionTag[tagLevel].sName) ){
								String cnt = (String)session.getAttribute("dyncnt_count");
								Query.addPar("wts.COUNT",cnt);
							}
						}else{
							Query.addPar("wts.COUNT", String.valueOf(sectionTag[tagLevel].count));
						}
						Query.addPar("wts.BETA", sectionTag[tagLevel].sBeta);

						// For XML sections other than 'xmlgraphic', the layout name is stored in
						// the session for the later <XMLBLOCK. A layout is requested only when no
						// layout file exists yet for this session, and XMLUSERDATA tells parsePage
						// to merge data into the layout.
						if(sectionTag[tagLevel].isXMLSection()){ // XML section
							if (!sectionTag[tagLevel].getXMLName().equals("xmlgraphic")) {
								Query.addPar("wts.XMLNAME", sectionTag[tagLevel].getXMLName());
								session.setAttribute("LAYOUTNAME", sectionTag[tagLevel].getXMLName()); 

								if(!hasLayout(session.getId(), sectionTag[tagLevel].getXMLName()))
									Query.addPar("wts.LAYOUT", "get");
								if(sectionTag[tagLevel].hasKey())
									session.setAttribute("XMLUSERDATA", "true");
							}
						}
						// Records the parameter count at the section start; later RETFIELD
						// requests for this section use it as their start index.
						sectionTag[tagLevel].setreadrecords(Query.getParCount());
						tagLevel++;
					}
				}else
				if (tag.toUpperCase().startsWith("<RECORD ")){
					// A RECORD tag outside any section is ignored.
					if(tagLevel>0) {
						if(bIfelseOK_sp[ifLevel_sp] ){
							Query.addPar("wts.RECORD", "1");
							sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
						}
					}
				}else
				if (tag.toUpperCase().startsWith("<IF ")){
					 // The IF is pushed even inside an inactive branch, together with the current
					 // branch state, so the nesting depth stays matched with ENDIF.
					 ifTag_sp[ifLevel_sp] = new IFTag(tag, Query, bIfelseOK_sp[ifLevel_sp],session);
					 ifLevel_sp++;
					 //add needed DATA
					 IFTag ifTag = new IFTag(tag);
					 // A second IFTag, parsed from the text alone, is used only to find which data
					 // fields the condition and its value name; those fields are requested as
					 // RETFIELDs.
					 if(ifTag.isSrcDatafield())
						Query.addParNoDuplDataFromIx("wts.RETFIELD", ifTag.srcDataField(),
							tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0 );

					 if(ifTag.isValueDatafield())
						Query.addParNoDuplDataFromIx("wts.RETFIELD", ifTag.valueDataField(),
							tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0 );
				}else
				if (tag.toUpperCase().startsWith("<ELSEIF ")){
					if(ifLevel_sp>0) {
							ifTag_sp[ifLevel_sp-1].ELIFTag(tag, Query,session);

					 //add needed DATA
					 IFTag ifTag = new IFTag(tag);
					 if(ifTag.isSrcDatafield())
						Query.addParNoDuplDataFromIx("wts.RETFIELD", ifTag.srcDataField(),
							tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0 );

					 if(ifTag.isValueDatafield())
						Query.addParNoDuplDataFromIx("wts.RETFIELD", ifTag.valueDataField(),
							tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0 );
					}
				}else
				if (tag.toUpperCase().startsWith("<ELSE")){
					if(ifLevel_sp>0) {
						ifTag_sp[ifLevel_sp-1].ELSETag();
					}
				
				}else
				if (tag.toUpperCase().startsWith("<ENDIF") || tag.toUpperCase().startsWith ("</IF")){
					if(ifLevel_sp>0){
						ifLevel_sp--;
					}
				}else
				if (tag.toUpperCase().startsWith("<!AUTH")){
				// for customers that need extra authentication
				// without a new template
						String authcode=tag.substring(tag.indexOf("=")+1, tag.indexOf(">")); //extract the code
						// The value is taken between the first '=' and the first '>', and one
						// surrounding pair of double quotes is stripped, so <!AUTH="abc"> yields
						// abc. This tag is handled even inside an inactive IF branch.
						if(authcode.trim().startsWith("\"")) authcode=authcode.trim().substring(1, authcode.trim().length()-1);
						Query.addPar("wts.AUTH", authcode);

				}else
				if (tag.toUpperCase().startsWith("<XMLGRAPHIC ")){
					if(bIfelseOK_sp[ifLevel_sp]) {
						// Registers an XMLGRAPHIC layout using the index of the innermost section.
						XMLGRAPHICTag xmlgraphictag = new XMLGRAPHICTag(tag, sectionTag[tagLevel-1].index, Query);
						Query.addPar("wts.XMLNAME", "XMLGRAPHIC");
						Query.addPar("wts.LAYOUT", xmlgraphictag.getName().toLowerCase());
					}
				}else
				if(tag.toUpperCase().startsWith("<BROWSER ")){	
					if(bIfelseOK_sp[ifLevel_sp]) {
						// The parsed BROWSER tag is kept in a session map keyed by the session's
						// BROWSER value, where parsePage's <XMLBLOCK looks it up; a later tag for
						// the same browser replaces the earlier one.
						BROWSERTag browserTag = new BROWSERTag(tag);
						browserTag.m_browser = (String) session.getAttribute("BROWSER");
						browserTag.m_OS = (String) session.getAttribute("OS");
						Hashtable hBrowsers = (Hashtable) session.getAttribute("browsertags");
						if(hBrowsers == null)
						{
							hBrowsers = new Hashtable(5);
							session.setAttribute("browsertags", hBrowsers);
						}
						hBrowsers.put(browserTag.m_browser, browserTag);
						}		
				}else
				if(tag.toUpperCase().startsWith("<INPUT ")){
					// An input's field is requested when it is a hidden input bound to a data
					// field or when its value names a data field. Its source data field is
					// requested too when it differs from the input's name.
					if(tagLevel>0) {
					if(bIfelseOK_sp[ifLevel_sp]) {
						INPUTTag inputTag = new INPUTTag(tag,sectionTag[tagLevel-1].index);
							if(
								(inputTag.isHidden() && inputTag.isDatafield() ) || 
								(inputTag.isValueDatafield())){
								Query.addParNoDuplDataFromIx("wts.RETFIELD", inputTag.name(),
									sectionTag[tagLevel-1].getreadrecords() );
							}else 
							if(inputTag.name.equals("$12214")){
								//this field is always requested
								Query.addParNoDuplDataFromIx("wts.RETFIELD", inputTag.name(),
									sectionTag[tagLevel-1].getreadrecords() );
							}
							if(inputTag.isSrcDatafield()&& !inputTag.name().equals(inputTag.srcDataField())){
								Query.addParNoDuplDataFromIx("wts.RETFIELD", inputTag.srcDataField(),
									sectionTag[tagLevel-1].getreadrecords() );
							}
					}
					}
				}else
				if (tag.toUpperCase().startsWith("<IMG ")){
					if(tagLevel>0) {
					if(bIfelseOK_sp[ifLevel_sp]) {
						// Requests each of src, alt and title that refers to a data field, the
						// same three that parsePage fills in.
						IMGTag imgTag = new IMGTag(tag);
						if(imgTag.isSrcDatafield())
							Query.addParNoDuplDataFromIx("wts.RETFIELD", imgTag.srcDataField(),
								sectionTag[tagLevel-1].getreadrecords() );
						if(imgTag.isAltDatafield())
							Query.addParNoDuplDataFromIx("wts.RETFIELD", imgTag.altDataField(),
								sectionTag[tagLevel-1].getreadrecords() );
						if(imgTag.isTitleDatafield())
							Query.addParNoDuplDataFromIx("wts.RETFIELD", imgTag.titleDataField(),
								sectionTag[tagLevel-1].getreadrecords() );
					}
					}
				}else
				if (tag.toUpperCase().startsWith("</RECORD")){
					// </RECORD adds an end marker and moves the section's start index past it.
					if(bIfelseOK_sp[ifLevel_sp]) {
						Query.addPar("wts.RECORDEND", "1");
						sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
					}
				}else
				if (tag.toUpperCase().startsWith("</SECTION")){
					if(tagLevel>0) {
					if(bIfelseOK_sp[ifLevel_sp]) {
							// tagLevel is decremented before the lookup, so SECTIONEND carries the
							// name of the section being closed.
							tagLevel--;
							Query.addPar("wts.SECTIONEND", sectionTag[tagLevel].sName);
					}
					}
				}else
				if( ( (tag.toUpperCase().startsWith("<OPTION "))
					|| (tag.toUpperCase().startsWith("<SELECT "))
					|| (tag.toUpperCase().startsWith("<FRAME "))
					|| (tag.toUpperCase().startsWith("<PARAM "))
					|| (tag.toUpperCase().startsWith("<FRAMESET "))
				) &&(tagLevel>0)){

					if(bIfelseOK_sp[ifLevel_sp]) {

						// Generic tags inside a section add the fields they reference to Query
						// through toQuery; no reply or record index exists while scanning, so null
						// and 0 are passed for them.
						GenericTag genericTag = new GenericTag(bWml,tag,Query,
								null, 0, sectionTag[tagLevel-1].getreadrecords());
						genericTag.toQuery();
			
					}
				}else

				if	( ((tag.toUpperCase().startsWith("<A "))
					|| (tag.toUpperCase().startsWith("<TEXTAREA "))
					|| (tag.toUpperCase().startsWith("<FORM "))
				) &&(tagLevel>0)){

					if(bIfelseOK_sp[ifLevel_sp]) {

						HREFTag hrefTag = new HREFTag(bWml,tag,Query, null,
								0,sectionTag[tagLevel-1].getreadrecords());
						if(hrefTag.hasData()) hrefTag.toQuery();
					}

				}else
				if(((tag.toUpperCase().startsWith("<DIV "))||(tag.toUpperCase().startsWith("<SPAN ")))
					&&(tagLevel>0)){

					if(bIfelseOK_sp[ifLevel_sp]) {

						DIVTag divTag = new DIVTag(bWml,tag,Query,null,
							0,sectionTag[tagLevel-1].getreadrecords());
						if(divTag.hasData()) divTag.toQuery();
					}

				}else
				if (tag.toUpperCase().startsWith("<META ")){
					if(tagLevel>0) {
					if(bIfelseOK_sp[ifLevel_sp]) {
						METATag metaTag = new METATag(bWml,tag,Query, null,
							0,sectionTag[tagLevel-1].getreadrecords());
						if(metaTag.hasData()) metaTag.toQuery();
					}
					}												
				}

				//the text after an IF, ELSEIF, ELSE or ENDIF tag belongs to the branch it opens
				bIfelseOK_sp[ifLevel_sp] = ifLevel_sp>0 ? ifTag_sp[ifLevel_sp-1].UseSection() : true;
			}else
			if(firstChar=='['){ //[[
				// Only '[$field]' and '[$field:codes]' request data; language and session bracket
				// tags need nothing from the backend.
				String tag = scanTagBracket(secondChar, in);
				 if (tag.startsWith("[$")){
					// Syntax: [$field ##.##,0:.## ]
				if(tagLevel>0)
					
					if(tag.indexOf(":")!=-1 && bIfelseOK_sp[ifLevel_sp]) {
							// For '[$amt:A2]' the requested field is '$amt', the text between the
							// bracket and the colon.
							Query.addParNoDuplDataFromIx("wts.RETFIELD", tag.substring(1, tag.indexOf(":")),
								sectionTag[tagLevel-1].getreadrecords() );

					}else if(bIfelseOK_sp[ifLevel_sp]) {
						
						Query.addParNoDuplDataFromIx("wts.RETFIELD", tag.substring(1, tag.length()-1),
							sectionTag[tagLevel-1].getreadrecords() );
					}
                                }
			}else{ // $-tagg
				String tag = scanTagField(secondChar, in);
				if(tagLevel>0) {

					if(bIfelseOK_sp[ifLevel_sp]) {
						// The field name is '$', plus the character already read, plus the rest
						// returned by scanTagField.
						Query.addParNoDuplDataFromIx("wts.RETFIELD",
							(new StringBuffer(sDI).append((char)secondChar)).append(tag).toString(),
							sectionTag[tagLevel-1].getreadrecords() );
					}
				}
			}
		} //while
		// Returns true once the input is exhausted; read failures leave the method as IOException.
		return true;
	}
	/******************************************************************/
	public boolean parsePage(String sURL, String sRoot,UnikumReply Reply
		, UniString in,String sWtsStatus, HttpSession session,boolean bUseDynacount
		) throws IOException {
		// Streams the template to m_out. Plain text is printed as it comes, and each '<' tag is
		// classified by its uppercase prefix. The first matching branch wins, so the order
		// matters: the charset META comes before other META tags, and <ELSEIF before <ELSE. Any
		// exception is logged and turned into false, possibly after part of the page has already
		// been written.
		String at=null;
		// Set once a charset has been written or replaced, so that only the first charset META is
		// rewritten and </HEAD adds one only if none was seen.
		boolean bFoundCharset=false;

		try{

			// Language table for ['...'] tags and for the output charset; when it is absent,
			// language tags print their own text and no charset handling happens.
			Hashtable hLang = (Hashtable) session.getAttribute("hLang");

			int firstChar;
			while((firstChar=in.read())!=-1){
				if(!(firstChar=='<' || firstChar==iDI || firstChar=='[')){ //print all non-tag-chars
					Print((char)firstChar);
					continue;
				}

				int secondChar=in.read();
				// A marker followed by a space is printed as typed, so '$ 5' stays text.
				if(secondChar==' '){ //print all strange tag-starts
					Print((new StringBuffer().append((char)firstChar)).append(" ").toString());
					continue;
				}

				if(bWml) {
					// In WML, '$(' passes through unchanged, and '$$' consumes the second dollar
					// so the field name starts with the next character.
					if(firstChar==iDI && secondChar=='(') {
						Print((char)firstChar);
						Print((char)secondChar);
						continue;
					}
					if(firstChar==iDI && secondChar==iDI){
						secondChar=in.read();
					}
				}					

				if(firstChar=='<') { //<>
					String tag = scanTag(secondChar, in);
					// The branch state is taken before the tag is handled, so an IF tag is judged
					// by the branch around it. Language tags inside the tag are then replaced
					// before any branch looks at it.
					if(ifLevel>0 ) bIfelseOK[ifLevel] = ifTag[ifLevel-1].UseSection();
					else bIfelseOK[ifLevel] = true;

					//read all langtags
					tag=scanAndReplaceLangTag(tag, hLang);

					if (tag.toUpperCase().startsWith("<WML") && bIfelseOK[ifLevel]){
						Print(tag);
					}else if (tag.startsWith("<sess.")  && bIfelseOK[ifLevel]){
						 // '<sess.name>' prints the session attribute named between the dot and
						 // the final '>', or nothing when it is unset; '<sess.user>' prints the
						 // attribute 'user'.
						 String sessionVar=(String) session.getAttribute(tag.substring(tag.indexOf(".")+1, tag.length()-1));
						 if(sessionVar!=null) Print(sessionVar);

                                	}else if (tag.toUpperCase().startsWith("<SCRIPT") && bIfelseOK[ifLevel]) {
						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);
						Print(tag);
					}else if (tag.toUpperCase().startsWith("<HEAD") && bIfelseOK[ifLevel]) {
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);
						Print(tag);
						if(!bWml){
							String prefix;
							if (m_bSSL) prefix = "https://";
							else prefix= "http://";
							// The base URL is the prefix, then sURL, then '/', then sRoot, so
							// relative links in the page resolve under the template's root.
							Print(new StringBuffer("<BASE HREF=\"").append(prefix).append(sURL).append("/").append(sRoot).append("\">\n").toString());

							// sys_stat templates load a language script named after the session's
							// LANG, falling back to 'sv' when LANG is unset.
							if(m_sHtmlTemplate.toLowerCase().startsWith("sys_stat")){
								String lng = (String)session.getAttribute("LANG");
								if ( lng == null )
									Print(new StringBuffer("<script src=\"../").append(sRoot).append("script/uj_ln_sv.js\"></script>\n").toString());
								else
									Print(new StringBuffer("<script src=\"../").append(sRoot).append("script/uj_ln_").append(lng).append(".js\"></script>\n").toString());
							}
							// Tree and js templates get a global JavaScript variable root that
							// holds sRoot.
							if(m_sHtmlTemplate.toLowerCase().endsWith("tree") 
									||m_sHtmlTemplate.toLowerCase().endsWith("tree.htm")
									||m_sHtmlTemplate.toLowerCase().endsWith("treem.htm")
									||m_sHtmlTemplate.toLowerCase().endsWith("tree2.htm")
									||m_sHtmlTemplate.toLowerCase().endsWith("tree.html")
									||m_sHtmlTemplate.toLowerCase().endsWith("js")
									||m_sHtmlTemplate.toLowerCase().endsWith("js.htm")
									||m_sHtmlTemplate.toLowerCase().endsWith("js.html")){
								Print("<script language=\"JavaScript\">\n");	
								Print(new StringBuffer("var root=\"").append(sRoot).append("\";\n").toString());
								Print("</script>\n");
							}
						}
					}else if (tag.toUpperCase().startsWith("<BODY") && bIfelseOK[ifLevel]) {
						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);
						Print(tag);
					}else if (tag.toUpperCase().startsWith("</BODY") && bIfelseOK[ifLevel]) {
						// With a status other than "0", or on any sys_stat template, the closing
						// body tag is replaced by a call to showSys_STAT with the status,
						// parameter, root and pending ERRET message, and is then always written as
						// lowercase </body>.
						if(sWtsStatus.equals("0") && !m_sHtmlTemplate.toLowerCase().startsWith("sys_stat")){
							Print(tag);
						}else{

							// ERRET is shown only once, because it is removed from the session as
							// soon as it has been read.
							String sErret = (String)session.getAttribute("ERRET");
							if(sErret==null)
								sErret="";
							else
								session.removeAttribute("ERRET");

							Print(new StringBuffer("<script>showSys_STAT('").append(sWtsStatus).append("','")
							.append(m_sPar).append("','").append(sRoot).append("','").append(sErret).append("');</script></body>").toString());
						}
					}else if (tag.toUpperCase().startsWith("<META ") && bIfelseOK[ifLevel] && bFoundCharset==false && hLang!=null) {
						// While no charset has been found and hLang exists, every active META
						// lands in this branch, including ones without a charset, and is printed
						// without the substitutions of the next branch. The text from 'charset='
						// plus its 8 characters up to the next double quote, or else the next
						// single quote, is replaced by the table's charset. Without a closing
						// quote the tag prints unchanged but still counts as found.
						int inx=tag.toLowerCase().indexOf("charset=");//check whether a charset is given
						if(inx!=-1){
							int inx2=tag.indexOf("\"", inx);//closing " after the charset
							if(inx2==-1) inx2=tag.indexOf("'", inx);//or a '
							bFoundCharset=true;
							String sCharset=(String)hLang.get("charset");
							if(sCharset != null && inx2 != -1)
								tag = new StringBuilder().append(tag.substring(0, inx + 8)).append(sCharset).append(tag.substring(inx2)).toString();
						}
						Print(tag); //print found META
					}else if (tag.toUpperCase().startsWith("<META ")) {
						// Other META tags get parameter and session substitution, and inside a
						// section METATag fills in data fields from the current record.
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

						if(tagLevel>0){
							METATag metaTag = new METATag(bWml,tag,null,
								Reply,sectionTag[tagLevel-1].index,0);

							if(metaTag.hasData()) Print(metaTag.toString());
							else Print(tag);
						}else
						Print(tag); //print found META
					}else if (tag.toUpperCase().startsWith("</HEAD")) {
						// If the head closes without any charset META, one is inserted from the
						// language table just before </HEAD.
						if(bIfelseOK[ifLevel] && bFoundCharset==false && hLang!=null){
							String sCharset=(String)hLang.get("charset");
							if(sCharset!=null){
								Print(new StringBuffer("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;CHARSET=")
									.append(sCharset).append("\">\r\n").toString());
								bFoundCharset=true;
							}
						}
						Print(tag); //print found </HEAD
					}else if (tag.toUpperCase().startsWith("<SECTION ") && bIfelseOK[ifLevel]) {
						//section start
						sectionTag[tagLevel] = new SECTIONTag(tag);
						// Points the reply at this section's records before any field inside it is
						// looked up.
						Reply.find_SectionInit(sectionTag[tagLevel].sName);
						if(bUseDynacount){
							String sect = (String)session.getAttribute("dyncnt_sect");
							if ( sect != null && sect.equals(sectionTag[tagLevel].sName) ){
								String cnt = (String)session.getAttribute("dyncnt_count");
								// The dynamic count overrides the tag's count for the named
								// section; a non-numeric value throws NumberFormatException, which
								// ends rendering through the outer catch.
								sectionTag[tagLevel].count = Integer.parseInt(cnt);
							}
						}
						if(m_sHtmlTemplate.equals("h_ix8.htm")) us_pyra.uLog.Log("4");
						// The read-records value comes from the reply's wts.COUNT at record 0 and
						// is later passed to IFTag conditions.
						sectionTag[tagLevel].setreadrecords(Reply.findinRecord("wts.COUNT", 0));
						tagLevel++;
						if(m_sHtmlTemplate.equals("h_ix8.htm")) us_pyra.uLog.Log("5");
					}else if (tag.toUpperCase().startsWith("<RECORD ") && tagLevel>0 && bIfelseOK[ifLevel]) {
						//recordmanaging
						if(sectionTag[tagLevel-1].count>0 || sectionTag[tagLevel-1].count==-1) {
							// With a positive count, or -1, the loop starts at record 1 and the
							// input is marked, keyed by section level, so that </RECORD can jump
							// back here. With a count of 0 no mark is set and the body is printed
							// once.
							sectionTag[tagLevel-1].index = 1;
							in.mark(tagLevel-1);
						}
					}else if (tag.toUpperCase().startsWith("<XMLBLOCK") && bIfelseOK[ifLevel]) {
						String html = "";

						// The browser tag stored by scanPage for the session's BROWSER is used
						// when the map exists; otherwise a new one is built from the session's
						// BROWSER and OS.
						Hashtable hBrowsers = (Hashtable) session.getAttribute("browsertags");
						BROWSERTag browsertag;

						if(hBrowsers != null)
						{
							browsertag = (BROWSERTag) hBrowsers.get(session.getAttribute("BROWSER"));
						} else {

							browsertag = new BROWSERTag();
							browsertag.m_browser = (String) session.getAttribute("BROWSER");
							browsertag.m_OS = (String) session.getAttribute("OS");
						}


						LDProcessor ldproc = new LDProcessor(session.getId(), m_bSSL);
						// XMLUSERDATA, set by scanPage for keyed XML sections, is removed here so
						// that it applies to one XMLBLOCK only; without it the layout is rendered
						// empty.
						if(session.getAttribute("XMLUSERDATA")==null){ // if there is no need for Data for layout
							html = ldproc.emptyLayout((String)session.getAttribute("LAYOUTNAME"),browsertag);
						}else{ // if layout and data are to be merged
							// get the data
							session.removeAttribute("XMLUSERDATA");
							html = ldproc.filledLayout(Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index),browsertag);
						}

						Print(html);
					}else if (tag.toUpperCase().startsWith("<XMLGRAPHIC ") && bIfelseOK[ifLevel]) {
						String html = "";
						LDProcessor ldproc = new LDProcessor(session.getId(), m_bSSL);

						// Only sections whose XML name is 'xmlgraphic' render a graphic; in any
						// other section this tag produces no output.
						if(sectionTag[tagLevel-1].getXMLName().equals("xmlgraphic")) {
								// get the data
							html = ldproc.doXmlGraphic(Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index));
							Print(html);
						}

					}else if (tag.toUpperCase().startsWith("<INPUT ") && tagLevel>0 && bIfelseOK[ifLevel]) {
					//input tag
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);
						INPUTTag inputTag = new INPUTTag(tag,sectionTag[tagLevel-1].index);
						// Checkboxes are filled only when their value names a data field; other
						// inputs are filled from the field their name refers to.
						if (inputTag.type().toLowerCase().equals("checkbox")){
							if(inputTag.isValueDatafield())
								inputTag.setvalue(Reply.findinRecord(inputTag.name(),sectionTag[tagLevel-1].index));
						}else{
							if(inputTag.isDatafield())
								inputTag.setvalue(Reply.findinRecord(inputTag.name(),sectionTag[tagLevel-1].index));
						}
						if(inputTag.isSrcDatafield())
							inputTag.setSrcDataValue(Reply.findinRecord(inputTag.srcDataField(),sectionTag[tagLevel-1].index));
						Print(inputTag.toString());
					}else if (tag.toUpperCase().startsWith("<IMG ") && tagLevel>0 && bIfelseOK[ifLevel]) {
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

						IMGTag imgTag = new IMGTag(tag);
						if(imgTag.isAltDatafield())
							imgTag.setAltDataValue(Reply.findinRecord(imgTag.altDataField(),sectionTag[tagLevel-1].index));
						if(imgTag.isTitleDatafield())
							imgTag.setTitleDataValue(Reply.findinRecord(imgTag.titleDataField(),sectionTag[tagLevel-1].index));
						if(imgTag.isSrcDatafield())
							imgTag.setSrcDataValue(Reply.findinRecord(imgTag.srcDataField(),sectionTag[tagLevel-1].index));
						Print(imgTag.toString());//<IMG-tagg
					}else if (tag.toUpperCase().startsWith("<RECIX>") && tagLevel>0){
						// Prints the current record index, which runs from 1 inside a record loop.
						Print(String.valueOf(sectionTag[tagLevel-1].index));
					}else if (tag.toUpperCase().startsWith("<TIMESTAMP>")){
						Date now = new Date();
						// Prints milliseconds since the epoch.
						Print(String.valueOf(now.getTime()));
					}else if (tag.toUpperCase().startsWith("<IF ")){
						// Conditions are evaluated against the current record when inside a
						// section, and against record 0 otherwise; the new IF also receives
						// whether its parent branch is active.
						int iSeq=tagLevel>0? sectionTag[tagLevel-1].index : 0;
						ifTag[ifLevel] = new IFTag(tag, Reply, iSeq,tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0, 
							ifLevel>0 ? ifTag[ifLevel-1].UseSection() : true,session);
						// IF tags are processed in active and inactive branches alike, so that
						// ifLevel stays matched with ENDIF.
						ifLevel++;
					}else if (tag.toUpperCase().startsWith("<ELSEIF ") && ifLevel>0 ){
						int iSeq=tagLevel>0? sectionTag[tagLevel-1].index : 0;
						ifTag[ifLevel-1].ELIFTag(tag, Reply,iSeq,tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0,session);
					}else if (tag.toUpperCase().startsWith("<ELSE") && ifLevel>0 ){
						ifTag[ifLevel-1].ELSETag();
					}else if ((tag.toUpperCase().startsWith("<ENDIF") || tag.toUpperCase().startsWith ("</IF")) && ifLevel>0){
						ifLevel--;
					}else if (tag.toUpperCase().startsWith("</RECORD") && tagLevel>0 && bIfelseOK[ifLevel]) {
							// A count of 0 or below, other than -1, does nothing. Otherwise the
							// loop ends, with the index reset to 0, once the index reaches the
							// tag's count (unless the count is -1) or the reply's record count; if
							// not, the index advances and the input rewinds to the mark. Example:
							// a count of 3 with 5 records runs indexes 1, 2 and 3 and stops; a
							// count of -1 with 5 records runs 1 to 5.
							if((sectionTag[tagLevel-1].count<=0) && (sectionTag[tagLevel-1].count!=-1)) ;
							else
							if( (sectionTag[tagLevel-1].index >= sectionTag[tagLevel-1].count) && (sectionTag[tagLevel-1].count!=-1) ||
								sectionTag[tagLevel-1].index >= Reply.getSectionRecordCount()){
								sectionTag[tagLevel-1].index=0;
							}
							else {
								sectionTag[tagLevel-1].index++;
								in.reset(tagLevel-1);
							}
					}else if (tag.toUpperCase().startsWith("</SECTION") && tagLevel>0 && bIfelseOK[ifLevel]) {
						//section end
						tagLevel--;
						if (tagLevel > 0) Reply.find_SectionInit(sectionTag[tagLevel-1].sName); //back to the enclosing section
					}else if
					(((tag.toUpperCase().startsWith("<SELECT ")
					) || (tag.toUpperCase().startsWith("<OPTION "))
					  || (tag.toUpperCase().startsWith("<FRAME "))
					  || (tag.toUpperCase().startsWith("<PARAM "))
					  || (tag.toUpperCase().startsWith("<FRAMESET "))) &&
					//string parsing
					 (tagLevel>0)){

							// Session values are substituted before GenericTag fills in data
							// fields from the current record; unlike the other tag groups, no
							// '[p]' replacement is done here.
							if(bIfelseOK[ifLevel]) {
								int inx = tag.indexOf("<sess.");
								if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

									GenericTag genericTag = new GenericTag(bWml,tag,null,
								Reply,sectionTag[tagLevel-1].index,0);
									Print(genericTag.replace());
							}
					}else if
					( ((tag.toUpperCase().startsWith("<A "))
					|| (tag.toUpperCase().startsWith("<TEXTAREA "))
					|| (tag.toUpperCase().startsWith("<FORM "))) &&
					//string parsing
					 (tagLevel>0)){

							if(bIfelseOK[ifLevel]) {
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

								// When the tag references no data, the substituted text is printed
								// as it is.
								HREFTag hrefTag = new HREFTag(bWml,tag,null,
									Reply,sectionTag[tagLevel-1].index,0);
									if(hrefTag.hasData()) Print(hrefTag.toString());
									else Print(tag);
							}
						}else if
						( ((tag.toUpperCase().startsWith("<DIV "))||(tag.toUpperCase().startsWith("<SPAN ")))&&(tagLevel>0)){

							if(bIfelseOK[ifLevel]) {
						tag=GenericReplace(tag, "[p]", m_sPar);

						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

								DIVTag divTag = new DIVTag(bWml,tag,null,
									Reply,sectionTag[tagLevel-1].index,0);
									if(divTag.hasData()) Print(divTag.toString());
									else Print(tag);
							}
						}else
						if	( tag.toUpperCase().startsWith("<!--") && bIfelseOK[ifLevel] ) {
						//comments can also contain session variables
						int inx = tag.indexOf("<sess.");
						if(inx!=-1) tag=getSessionVariables( tag, inx, session, Reply);

							Print(tag);
						}else if (bIfelseOK[ifLevel] && !tag.toUpperCase().startsWith("<BROWSER"))
							Print(tag);
				}else
				   if(firstChar=='['){
					 String tag = scanTagBracket(secondChar, in);
					 // A ['text'] or ['text':id] tag standing in the plain text is translated the
					 // same way as one inside a tag.
					 if (tag.startsWith("['")){ //language tag
						Print(replaceLangTag(tag, hLang));
					 }else
			       if (tag.startsWith("[$")){ //getfromdata
			       		// Data fields are looked up in the innermost section's current record;
			       		// outside any section the bracket tag is printed literally.
			       		if(tagLevel>0) {
						int fi0;
						// Format codes after ':' are split into runs. Each code starts at any
						// character and extends over the digits and dots that follow, stopping
						// before the closing ']'. For '[$f:A1.5B]' the codes are 'A1.5' and 'B',
						// and the value of '$f' is passed with them to formatVariable.
						if((fi0=tag.indexOf(":"))!=-1) {
							int fi1=fi0;
							Vector fcodes=new Vector(4);
							int fi2=fi1+1;
							while(fi2<tag.length()-1){
								if(fi2==tag.length()-2){
									fcodes.addElement(tag.substring(fi1+1, fi2+1));
									fi1=fi2;
									fi2++;
								}else if(Character.isDigit(tag.charAt(fi2+1))
									|| tag.charAt(fi2+1)=='.'){
										fi2++;
								}else{
									fcodes.addElement(tag.substring(fi1+1, fi2+1));
									fi1=fi2;
									fi2++;
								}
							}
							Print(Reply.formatVariable(Reply.findinRecord(tag.substring(1, fi0), sectionTag[tagLevel-1].index),fcodes));
						}else{
							Print(Reply.findinRecord(tag.substring(1, tag.length()-1), sectionTag[tagLevel-1].index));
						}
						}else Print(tag);
					}else if (tag.startsWith("[<sess.")){ //[<sess.
						if(tagLevel>0) {
						int fi0;
						// The codes are split the same way as for '[$...:...]'; the session name
						// lies between '<sess.' and the '>' before the colon, so '[<sess.amt>:A2]'
						// formats the attribute 'amt'.
						if((fi0=tag.indexOf(":"))!=-1) {
							int fi1=fi0;
							Vector fcodes=new Vector(4);
							int fi2=fi1+1;
							while(fi2<tag.length()-1){
								if(fi2==tag.length()-2){
									fcodes.addElement(tag.substring(fi1+1, fi2+1));
									fi1=fi2;
									fi2++;
								}else if(Character.isDigit(tag.charAt(fi2+1))
									|| tag.charAt(fi2+1)=='.'){
										fi2++;
								}else{
									fcodes.addElement(tag.substring(fi1+1, fi2+1));
									fi1=fi2;
									fi2++;
								}
							}

							String sessionVar=(String) session.getAttribute
								(tag.substring(tag.indexOf(".")+1, fi0-1));

							if(sessionVar!=null) Print(Reply.formatVariable(sessionVar,fcodes));
						}else{
							// Without codes the name ends two characters before the end, dropping
							// '>]', so '[<sess.user>]' prints the attribute 'user'.
							String sessionVar=(String) session.getAttribute
							(tag.substring(tag.indexOf(".")+1, tag.length()-2));
						 if(sessionVar!=null) Print(sessionVar);
						}
						}else Print(tag);
					}else{
						// Other bracket text, such as '[p]' outside a tag, is printed unchanged.
						Print(tag);
					}
				}else{ // field
				String tag = scanTagField(secondChar, in);
				if(tagLevel>0) {

					String tg=(new StringBuffer().append((char)secondChar)).append(tag).toString();
					// For these three fields, a session LANG of 'en' prints fixed English text
					// instead of the record value; any other language uses the record.
					if("MESS_1".equals(tg) || "RUB_6".equals(tg) || "RUB_7".equals(tg)){
						//translations!
						String lng = (String)session.getAttribute("LANG");
						if(lng!=null && lng.equals("en")){
							if(tg.equals("MESS_1")) Print("This is not your total amount, there are more currencies.");
							else if(tg.equals("RUB_6")) Print("Credit");
							else if(tg.equals("RUB_7")) Print("Dispute");
						}else
						Print(Reply.findinRecord((new StringBuffer(sDI).append(tg)).toString(), sectionTag[tagLevel-1].index));
					}else
					Print(Reply.findinRecord((new StringBuffer(sDI).append((char)secondChar)).append(tag).toString(), sectionTag[tagLevel-1].index));
				}
				else Print((new StringBuffer(sDI).append((char)secondChar)).append(tag).toString());

				}
			}
			
			// dyncnt_use is removed only after a complete render; when an exception ends the page,
			// it stays in the session.
			session.removeAttribute("dyncnt_use");
			
			return true;
		}catch(Exception e){
			us_pyra.uLog.Log("X", "UnikumParse.parsePage("+m_sHtmlTemplate+"): "+e);
			return false;
		}
	}

	/**
	 * Collects a '<' tag up to its matching '>', counting nested '<' so that embedded tags stay
	 * inside: '<INPUT value="<sess.id>">' is returned whole. At the end of input the partial text
	 * is returned.
	 */
	String scanTag(int c, UniString in) throws IOException {
		int ix=1;
		StringBuffer sb = new StringBuffer(255);
		sb.append('<').append((char)c);
		while((c=in.read())!=-1){
			sb.append((char)c);
			if(c=='<') ix++;
			if(c=='>') {
				if(--ix==0) break;
			}
		}
		return sb.toString();
	}
	/**
	 * Reads field-name characters for as long as UniDnr.CharOK accepts them. The terminating
	 * character is pushed back so the main loop sees it, except a double quote, which is consumed
	 * when it ends the name.
	 */
	String scanTagField(int c, UniString in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c1=0;
		while((c=in.read())!=-1){
			if(c1==0&&c=='"') c1=c;
			if(!UniDnr.CharOK((char)c)) {
				if(c!=c1) in.unread(); //keep the terminating char unless it is the quote
				break;
			}
			sb.append((char)c);
		}
		return sb.toString();
	}
	/**
	 * Uses the same nesting count as scanTag, for '[' and ']', so '[<sess.x>:A2]' or a bracket
	 * inside a language tag is read as one token.
	 */
	String scanTagBracket(int c, UniString in) throws IOException {
		int ix=1;
		StringBuffer sb = new StringBuffer("[").append((char)c);
		while((c=in.read())!=-1){
			sb.append((char)c);
			if(c=='[') ix++;
			if(c==']') {
				if(--ix==0) break;
			}
		}
		return sb.toString();
	}
	/**
	 * Replaces only the first occurrence; 'a[p]b[p]' with 'x' gives 'axb[p]'.
	 */
	String GenericReplace(String tag, String sFind, String sReplace) {
        int iPos=tag.indexOf(sFind);
        if (iPos<0) return tag;

            StringBuffer sb = new StringBuffer(tag.length()+sReplace.length());
            sb.append(tag.substring(0,iPos));
            sb.append(sReplace);
            sb.append(tag.substring(iPos+sFind.length(),tag.length()));
	
		return sb.toString();
	}

	/**
	 * Replaces each '<sess.name>' in the tag with the session attribute, starting at iPos. iPos
	 * must be at least 1, because the character before it is checked for '['. The '[<sess.name>]'
	 * and '[<sess.name>:codes]' forms drop their brackets and apply format codes as parsePage
	 * does. Unset attributes become empty text, and 'x=<sess.u>;' with u set to 7 becomes 'x=7;'.
	 */
	private String getSessionVariables(String tag,int iPos,HttpSession session, UnikumReply Reply) {
	//while there are more <sess.-stuff
		StringBuffer sb = new StringBuffer(tag.length()+10);
		String sessionVar=null;
		int endbracket=-1;
		int i0=-1;
		while(true){
			boolean bracket;
			//if bracket, then not <
			if((bracket=(tag.charAt(iPos-1)=='['))) sb.append(tag.substring(i0+1, iPos-1));
			else { sb.append(tag.substring(i0+1, iPos)); }

			// The name runs from iPos+6, just past '<sess.', up to the next '>'.
			i0 = tag.indexOf(">", iPos+6);

			if(bracket) {
				endbracket = tag.indexOf("]", i0);
				if(tag.charAt(i0+1)==':'){

					int fi0=i0+1, fi1=fi0;
					Vector fcodes=new Vector(4);
					int fi2=fi1+1;
					while(fi2<endbracket){
						if(fi2==endbracket-1){
							fcodes.addElement(tag.substring(fi1+1, fi2+1));
							fi1=fi2;
							fi2++;
						}else if(Character.isDigit(tag.charAt(fi2+1))
							|| tag.charAt(fi2+1)=='.'){
								fi2++;
						}else{
							fcodes.addElement(tag.substring(fi1+1, fi2+1));
							fi1=fi2;
							fi2++;
						}
					}
					sessionVar=(String) session.getAttribute(tag.substring(iPos+6, i0));
					if(sessionVar!=null) sb.append(Reply.formatVariable(sessionVar,fcodes));
				}else{
					sessionVar=(String) session.getAttribute( tag.substring(iPos+6, i0) );
					if(sessionVar!=null) sb.append(sessionVar);
				}
 			}else {
				sessionVar=(String) session.getAttribute( tag.substring(iPos+6, i0) );
 				if(sessionVar!=null) sb.append(sessionVar);
			}

			iPos=tag.indexOf("<sess.", i0);
			if(iPos!=-1) {
				// After a bracketed variable, copying resumes past its ']' instead of past its
				// '>'.
				if(bracket) i0=endbracket;
				continue;
			}else{
				if(bracket) sb.append(tag.substring(endbracket+1));
				else sb.append(tag.substring(i0+1));
			}
			break;
		}
		return sb.toString();
	}

	/**
	 * Returns the text between [' and the last quote or, when a table is given, the table entry
	 * keyed by the id after ':', or by the text itself. ['Save':btn] yields the entry for 'btn' if
	 * present, and 'Save' otherwise. A tag with no quote after position 1 is returned unchanged.
	 */
	String replaceLangTag(String tag, Hashtable hLang) {//tag=['text'] or ['text':txid]
		int iPos1=tag.lastIndexOf("'"); //closing ' of the text
		if(iPos1>1){
			String sText = tag.substring(2, iPos1);
			if(hLang==null) return sText;
			int iPos2=tag.indexOf(":",iPos1);
			String sTxid;
			if(iPos2>iPos1) sTxid=tag.substring(iPos2+1, tag.length()-1);
			else sTxid = sText;
			if(hLang.containsKey(sTxid)){
				return hLang.get(sTxid).toString();
			}
			return sText;
		}
		return tag;
	}

	/**
	* Replaces every ['...'] language tag inside the tag,
	* allowing nested brackets inside a language tag.
	**/
	String scanAndReplaceLangTag(String tag, Hashtable hLang) {
		// iPos0 marks the start of the text not yet copied; iPos1 and iPos2 are the current "['"
		// and its closing ']'.
		int iPos0=0,iPos1,iPos2=0;
		iPos1=tag.indexOf("['");
		if(iPos1<0) return tag;
            StringBuffer sb = new StringBuffer(tag.length()+200);
		while(iPos1>=iPos2){
			iPos2=tag.indexOf("]", iPos1+2);
			if(iPos2<0) break; //no closing bracket: the rest stays as it is
			int iPos3=iPos2;
			// If a '[' appears before the first ']', the end moves to the next ']'. In ['a[b]c']
			// the tag therefore runs to the last bracket and not to the one after b.
			for(int iPos4=tag.indexOf("[", iPos1+2);
				iPos4>iPos1 && iPos4<iPos3;
				iPos4=tag.indexOf("[", iPos3+1)){
				iPos3=tag.indexOf("]", iPos3+1);
				if(iPos3>0) iPos2=iPos3;
			}
			if(iPos2>iPos1) {
				sb.append(tag.substring(iPos0, iPos1));
				sb.append(replaceLangTag(tag.substring(iPos1, iPos2+1),hLang));
				iPos0=iPos2+1;
			}
			// The search for the next language tag continues after the closing bracket; the loop
			// ends when none is left, since -1 is below iPos2.
			iPos1=tag.indexOf("['", iPos2+1);
		}
		sb.append(tag.substring(iPos0, tag.length()));
		return sb.toString();
	}

	/**
	 * Checks the innermost IF at the moment of printing, so even the branches of parsePage that do
	 * not test bIfelseOK write nothing inside a false branch.
	 */
	void Print(String sOut){ //emit, but only outside a false IF branch
		boolean bOK;
		if(ifLevel>0) bOK = ifTag[ifLevel-1].UseSection();
		else bOK=true;
		if(bOK) m_out.print(sOut);
	}
	void Print(char c){ //emit, but only outside a false IF branch
		boolean bOK;
		if(ifLevel>0) bOK = ifTag[ifLevel-1].UseSection();
		else bOK=true;
		if(bOK) m_out.print(c);
	}
	/**
	 * True when a layout file named after the session id and the layout name exists in the
	 * temporary layout directory.
	 */
	boolean hasLayout(String sessionId, String layoutName)
	{
		String sLayoutFileName = us_pyra.m_sTmpLayoutPath+us_pyra.m_fileSep+sessionId+"."+layoutName;
		File fLayoutFile = new File(sLayoutFileName);

		if (fLayoutFile.exists()) return true;
		return false;
	}
	/**
	 * Reads the stream to its end, decoding bytes as ISO-8859-1 so each byte becomes exactly one
	 * char. a_size is only a capacity hint, where 0 or less means 10 KB, and reads use chunks of
	 * at most 4096 bytes. A read that returns 0 waits 100 ms and tries again; an interrupt during
	 * that wait restores the thread's interrupted flag, and the loop keeps reading.
	 */
	public static String readEverything(InputStream a_in, int a_size)
	throws IOException {

		int estimatedLength=a_size;
		if(estimatedLength<=0) estimatedLength = 10*1024;
		StringBuffer buf = new StringBuffer(estimatedLength);
		final int a_chunk = 4096;

		int chunkSize=Math.min(estimatedLength, a_chunk);
		byte[] ba = new byte[chunkSize];
		int bytesRead;
		while( (bytesRead = a_in.read(ba, 0, chunkSize)) >= 0 ) {
			if(bytesRead==0){
		//wait a short while and hope some fills in....
				try{
					Thread.sleep(100);
				}catch(java.lang.InterruptedException e){
					Thread.currentThread().interrupt();
				}
			}else
			buf.append(new String(ba,0,bytesRead,"8859_1"));
		}
		return buf.toString();
	}

}
