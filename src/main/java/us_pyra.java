import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Servlet som tar emot requests från klienten och skickar dem
// som paket till en WTSE.


public class us_pyra extends HttpServlet {

	public static UniLog uLog;
	
    private int m_Port = 1024;
    private int m_Port2 = 0;
    private String m_TryHost = "0";
	private boolean m_bSSL = false;
    private String m_Host = "Unikum";
    private String m_Host2 = "";
    private int m_Engine = 1;
    private int m_nBufLen = 8192;
    private int m_iTryCount = 10;
    private int m_iTryWait = 100;
    private int m_iSocketTimeout;
    private int m_iSocketTimeoutDefault = 30000;	// milliseconds (DEFAULT)
    private int m_iMaxSessions = 0;
    private static String m_sHomedir = "0";
    public static String m_sRoot = "";
    private int m_iCrypt = 1;	
    private String m_sDefaultLang;
    private String m_sDtHost;
    private int m_iLogging;
    private String m_sLoglevel = "X";
    private String m_sLogDir;
    private String m_sLogFileName;
    private boolean m_keepAlive = false;
    private boolean m_bPageInError = false;
	public static String m_sTmpLayoutPath;
	public static String m_sTmpImgPath;
	public static String m_sTmpImgDir;
	public static String m_fileSep = System.getProperty("file.separator");
	public SessionRegister sessionReg; 
	private String m_us_pyra_version = "3.40sp10";
	

	public String getServletInfo() {
		return "Unikum servlet";
	}

	// En privat funktion som bara används internt i denna klassen.
	private void CopyTemplateToClient(String NameTemplate, PrintWriter pw) throws IOException {
	
		//Hämtar tempalten som servletten kör mot.
		FileReader fr = new FileReader(NameTemplate);
		char[] c = new char[4096];
		int read = 0;
	
		try {
			while ((read = fr.read(c)) != -1) {
				pw.write(c, 0, read);	            
			}
			fr.close();	    
		} catch (IOException e) {
			e.printStackTrace();
			pw.println("A problem occured while recording your answers.  Please try again.");
		}
	}
	
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);

       	sessionReg = new SessionRegister(100);
        
		m_iLogging = 1;
        m_sLogDir = "C:\tmp";
        m_sLogFileName = "us_pyra";
        
        m_TryHost = "0";
		
		// Ladda init-parametrarna

		// port
        String sParam = getInitParameter("port");
        if (sParam != null) m_Port = Integer.parseInt(sParam);

		// port2
        sParam = getInitParameter("port2");
        if (sParam != null) m_Port2 = Integer.parseInt(sParam);

		// host
        sParam = getInitParameter("host");
        if (sParam != null) m_Host = sParam;
		
		// host2
        sParam = getInitParameter("host2");
        if (sParam != null) m_Host2 = sParam;
		
		// ssl
        sParam = getInitParameter("ssl");
		if (sParam != null && sParam.equals("true")) {
		    m_bSSL = true;
		} else {
			m_bSSL = false;
		}
		
		// engine
        sParam = getInitParameter("engine");
        if (sParam != null) m_Engine = Integer.parseInt(sParam);
		
		// trycount
        sParam = getInitParameter("trycount");
        if (sParam != null) m_iTryCount = Integer.parseInt(sParam);
		
		// trywait
        sParam = getInitParameter("trywait");
        if (sParam != null) m_iTryWait = Integer.parseInt(sParam);
		
		// max_users
        sParam = getInitParameter("maxsessions");
        if (sParam != null) m_iMaxSessions = Integer.parseInt(sParam);        

		// sockettime
        sParam = getInitParameter("sockettimeout");
		if (sParam != null)
			m_iSocketTimeout = Integer.parseInt(sParam);
		else 
			m_iSocketTimeout = m_iSocketTimeoutDefault;			// in milliseconds!
		
		// buffersize
        sParam = getInitParameter("buffersize");
        if (sParam != null) m_nBufLen = Integer.parseInt(sParam);
        
		// crypt
        sParam = getInitParameter("crypt");
        if (sParam != null) m_iCrypt = Integer.parseInt(sParam);

		// logging
		sParam = getInitParameter("logging");
		if (sParam != null) m_iLogging = Integer.parseInt(sParam);

		if ( m_iLogging != 0 ) {
		    // Logging requested
		    m_sLogDir = getInitParameter("logdir");
		    if (m_sLogDir == null) {
			    // No directory: throw an exception
			    Enumeration initParams = this.getInitParameterNames();
			    System.err.println("The init parameters were: ");
			    while (initParams.hasMoreElements()) {
				    System.err.println(initParams.nextElement());
			    }
			    System.err.println("Should have seen one parameter name");
			    throw new UnavailableException("Not given a directory to write the log!");
		    }

		    m_sLogFileName = getInitParameter("logfilename");
		    if (m_sLogFileName == null) {
			    // No filename: throw an exception
			    Enumeration initParams = this.getInitParameterNames();
			    System.err.println("The init parameters were: ");
			    while (initParams.hasMoreElements()) {
				    System.err.println(initParams.nextElement());
			    }
			    System.err.println("Should have seen one parameter name");
			    throw new UnavailableException("Not given a filename for the log!");
		    }

		    // loglevel
		    sParam = getInitParameter("loglevel");
		    if (sParam != null) m_sLoglevel = sParam;
		}

		// homedir
        sParam = getInitParameter("homedir");
        if (sParam != null) m_sHomedir = sParam;

		// root
        sParam = getInitParameter("root");
		if (sParam != null) {
			if ( sParam.equals("0") ) {
				m_sRoot = "";
			} else {
				m_sRoot = new StringBuffer(sParam)
					.append("/")
					.toString();
			}
		}
		
		// temp directory for layout files
		sParam = getInitParameter("layoutdir");
		if (sParam == null)	// default is layout_tmp
			sParam = "layout_tmp";
		m_sTmpLayoutPath = sParam;

		// temp directory for images
        sParam = getInitParameter("imgdir");
		if (sParam == null)
			sParam = new StringBuffer("images").append(m_fileSep).append("tmp").toString();
		m_sTmpImgPath = sParam;
		m_sTmpImgDir = new StringBuffer("images").append(m_fileSep).append("tmp").toString();		

		// defaultlang
        sParam = getInitParameter("defaultlang");
        if (sParam != null)
        	m_sDefaultLang = sParam;
		else
			m_sDefaultLang = "sv";

		// pageinerror
        sParam = getInitParameter("pageinerror");
		if (sParam != null && (sParam.equals("true") || sParam.equals("1")) ) {
		    m_bPageInError = true;
		} else {
			m_bPageInError = false;
		}
        
		// debitechhost
        sParam = getInitParameter("dthost");
        if (sParam != null) {
        	m_sDtHost = sParam;
		} else {
			m_sDtHost = "203.0.113.130";
		}

		// keep connection is open
        sParam = getInitParameter("KeepConnection");
        if (sParam != null && (sParam.equals("true") || sParam.equals("1"))) {
		    m_keepAlive = true;
		} else {
			m_keepAlive = false;
		}    
		
       	uLog = new UniLog(m_sLogDir, m_sLogFileName, m_iLogging, m_sLoglevel);
       	uLog.Open();

	} // init

	public void destroy() {

		uLog.Close();

	} // destroy

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
  		doPost(req, res);
  	
	} // doGet

// --------- doPost
// Denna funktion hanterar alla anrop från klienten och skickar dem vidare till WTSE.
// Undantag är action=test och action=showerr som inte går till Unikum.
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		boolean isDT = false;
		UnikumData.nCounter = 0;

		HttpSession session = req.getSession(true);
		
		setUserInfo(req, session);
		
		// Common
		if ( session.getAttribute("ROOT")==null ) {
			session.setAttribute("ROOT", m_sRoot); 
		}
		if ( session.getAttribute("ID")==null ) {
			session.setAttribute("ID", session.getId());
		}
		if ( session.getAttribute("HOST")==null ) {
			if (m_bSSL) {
				session.setAttribute("HOST", new StringBuffer("https://").append(req.getHeader("Host")).toString());
			} else {
				session.setAttribute("HOST", new StringBuffer("http://").append(req.getHeader("Host")).toString());
			}
		}

		// Om action finns med kör funktion enl. den.
		if ( req.getParameter("action")!=null ) {
			if ( req.getParameter("action").equals("test") ) {
				uLog.Log("D", "action=test");
				runTest(req,res,session);
				return;
			}
			else if ( req.getParameter("action").equals("showerr") ) {
				uLog.Log("D", "action=showerr");
				showErr(req,res);
				return;
			}
			else if ( req.getParameter("action").equals("payreport") ) {
				if (    req.getParameter("$DT_NR")!=null
					 && "cart.ORDERBET".equals(req.getParameter("wts.ACTION"))
					 && req.getParameter("$ORDER_ID")!=null
					 && "POST".equals(req.getMethod().toUpperCase())
					 && m_sDtHost.equals(req.getRemoteAddr()) ) { //använd remote addr => source address
					isDT = true;
				}
			
				if ( isDT == false ) {
					uLog.Log("S", "Debitech payment not OK");
					uLog.Log("S", "wts.ACTION=" + req.getParameter("wts.ACTION"));
					uLog.Log("S", "$DT_NR=" + req.getParameter("$DT_NR"));
					uLog.Log("S", "$ORDER_ID=" + req.getParameter("$ORDER_ID"));
					uLog.Log("S", "method=" + req.getMethod().toUpperCase());
					uLog.Log("S", "remaddr=" + req.getRemoteAddr());
					return;
				}
			}
		}

		res.setContentType("text/html");              // Get the output stream to write the reply.	
        res.setHeader( "P3P", "CP=\"CAO PSA OUR\"" );
		PrintWriter toClient = res.getWriter();

		try {
			String lang = null;

			// Detta är ifrån klienten (browser).
			UnikumData Client = clientPacket(req,session);
			// wts.TIMEOUT gäller bara denna request
			int iSocketTimeout = Client.find("wts.TIMEOUT").equals("") ? m_iSocketTimeout : Integer.parseInt(Client.find("wts.TIMEOUT"));

			// Lang
			lang = req.getParameter("wts.LANGUAGE");
			if (lang!=null && !lang.equals("")) {
				lang = lang.toLowerCase();
				if ( session.getAttribute("LANG")==null || !lang.equals(session.getAttribute("LANG")) ) {
					if ( !lang.equals("sv") ) {
						Hashtable hLang = loadLanguage(lang, req.getHeader("Host"), m_sHomedir, m_sRoot);
						if ( hLang != null ) {
							session.setAttribute("hLang", hLang);
							session.setAttribute("LANG", lang);
							Cookie prefLang = new Cookie("PyElineLang", lang);
							prefLang.setMaxAge(365*24*60*60); // 1 year
							res.addCookie(prefLang);                            
						}
					} else {
						lang  = m_sDefaultLang;
						Hashtable hLang = loadLanguage(lang, req.getHeader("Host"), m_sHomedir, m_sRoot);
						if ( hLang != null ) {
							session.setAttribute("hLang", hLang);
						} else {                            
							session.removeAttribute("hLang");                            
						}
						session.setAttribute("LANG", "sv");
						Cookie prefLang = new Cookie("PyElineLang", "sv");
						prefLang.setMaxAge(365*24*60*60); // 1 year
						res.addCookie(prefLang);                            
					}
				}
				Client.addPar("newLang", "1");
			} else if ( Client.find("wts.PAGE").indexOf("h_ix1")!=-1 || Client.find("wts.PAGE").indexOf("h_ix3")!=-1 || Client.find("wts.PAGE").indexOf("k_ix3")!=-1 || Client.find("wts.PAGE").indexOf("h_nav1")!=-1 || Client.find("wts.PAGE").indexOf("k_nav1")!=-1 || Client.find("wts.PAGE").indexOf("h_login")!=-1 || Client.find("wts.PAGE").indexOf("k_login")!=-1 ) {
				// Get cookie
				Cookie[] allCookies = req.getCookies();
				for (int i=0; allCookies!=null && i<allCookies.length; i++) {
					if (allCookies[i].getName().equals("PyElineLang")) {
							lang = allCookies[i].getValue();
							if ( session.getAttribute("LANG")==null || !lang.equals(session.getAttribute("LANG")) ) {
								if ( !lang.equals("sv") ) {
									session.setAttribute("hLang", loadLanguage(lang, req.getHeader("Host"), m_sHomedir, m_sRoot));
									uLog.Log("D", "Laddat nytt språk");
								} else {
									lang  = m_sDefaultLang;
									Hashtable hLang = loadLanguage(lang, req.getHeader("Host"), m_sHomedir, m_sRoot);
									if ( hLang != null ) {
										session.setAttribute("hLang", hLang);
									} else {
										session.removeAttribute("hLang");
									}
								}
								session.setAttribute("LANG", lang);
							}
							Client.addPar("newLang", "1");
							break;
					}
				}
			}

			// Par
			String par = null;
			if ( req.getParameterValues("p")!=null ) {
				par = req.getParameterValues("p")[0];
				session.setAttribute("par", par);
			} else if ( session.getAttribute("par")!=null ) {
				par = (String)session.getAttribute("par");
			}
			if ( par == null ) par = "";

			// Wml
			boolean bWml = false;
			if ( bWml = Client.find("wts.PAGE").endsWith(".wml")) res.setContentType("text/vnd.wap.wml");
							
			// Query: paketet som skickas till WTSE.
			UnikumData Query = buildPacket(req, session, (Client.find("wts.PAGE").endsWith(".usp") || isDT ), par, lang, bWml, Client.find("use_dynacount").equals("1"), Client.find("newLang").equals("1") );
			
			// Reply : Ta emot data, resultat m.m. ifrån WTSE.
			UnikumReply Reply = new UnikumReply(session.getId(), m_bSSL);

			//Kan vara login till enliners kontor
			//Kan vara login till vanlig hemsida
			boolean bLoginSession = false;
			boolean bLogoutSession = false;
			boolean bReceiveOK = false;
	        
			//If the action is not one of the login/register actions the user must be logged in, unless the access is passthru
	        if( (!Query.find("wts.ACTION").equals("loginoffice")) && (!Query.find("wts.ACTION").equals("login")) && (!Query.find("wts.ACTION").equals("register")) && (!Query.find("wts.ACTION").equals("pwrecover")) && (!Query.find("wts.ACTION").equals("loginguest")) && (!Query.find("wts.ACTION").equals("loginsell")) && (!Query.find("wts.ACTION").equals("updateuser")) ) {
	        	if ( thisSession(session)==0 && !Query.find("wts.ACCESS").equals("passthru") ) {	     
					ShowErrorMessage("802", Reply , toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					return;
				} else {
					if (Query.find("wts.ACTION").equals("logout")) bLogoutSession = true; 
				}
			} else {
				bLoginSession = true;	
				uLog.Log("D", "Query.find(wts.ACTION): " + Query.find("wts.ACTION") );			
			}
			
			//####### Gå mot host ########
			int iTryHost = 0;
			UniAttach uSock;
			if ( session.getAttribute("m_TryHost")!=null && session.getAttribute("m_TryHost") != "0" ) {
				//uti2
				if (m_Port2 != 0) {
					uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 2 alltså, portnr: "+m_Port2);
					uSock = new UniAttach(m_Port2, m_Host2, m_Engine, 1, 1, iSocketTimeout, m_keepAlive);
				} 
				//uti1
				else {
					uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, portnr: "+m_Port);
					uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive);
				}
				session.setAttribute("m_TryHost", "0");
				iTryHost = 0;
			} else {
				uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, portnr: "+m_Port);
				//uti2 eller uti1
				if (m_Port2 != 0){
					uSock = new UniAttach(m_Port, m_Host, m_Engine, 1, 1, iSocketTimeout, m_keepAlive);
					session.setAttribute("m_TryHost", "1");
					iTryHost = 1;
				} else {
					uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive);
				}
			}

			if ( m_Engine==0 ) {
				int iSingleRet = ExecuteSingle(this, uSock, req, toClient, session, Query, Reply, par, lang, bWml, isDT, Client.find("wts.PAGE"));
				if ( iSingleRet == 9 ) return;
				bReceiveOK = (iSingleRet==0);
				if ( isDT ) {
					toClient.print("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>");
					toClient.close();
					uLog.Log("D", "Debitech payment report exit. DT id:"+Query.find("$DT_NR"));
					return;
				}
			} else {
				// CHECK IF IT REALLY CONNECTS TO UNIKUM

				if (!uSock.attachToHost()) {
					if ( isDT ) {
						uLog.Log("X", "Error attachToHost for Debitech payment report. DT id:"+Query.find("$DT_NR"));
					} else {
						// Försök igen mot WTSE-host.

						if ( iTryHost == 0 ) {
							uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, andra försök portnr: "+m_Port);					
							uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive);
							if (m_Port2 !=0)
								session.setAttribute("m_TryHost", "1");
						} else if ( iTryHost == 1 ) {
							if (m_Port2 != 0) {
								uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 2 alltså, andra försök portnr: "+m_Port2);	
								uSock = new UniAttach(m_Port2, m_Host2, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive);	
							} else {
								uLog.Log("D", "m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, andra försök portnr: "+m_Port);	
								uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive);
							}
							
							session.setAttribute("m_TryHost", "0");
						}
						
						if ( !uSock.attachToHost() ) {
							// 903 not reachable.	
							ShowErrorMessage("903", Reply , toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
							return;
						}
					}
				}

				// Skicka data mot host.

				if ( !sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, 1, Client.find("wts.PAGE")) ) {
					if ( isDT ) {
						uLog.Log("X", "Error sendPacket for Debitech payment report. DT id:"+Query.find("$DT_NR"));
					} else {
						ShowErrorMessage("903", Reply , toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					}
					uSock.disconnectHost();
					return;
				} 

				bReceiveOK = receivePacket(uSock.m_InStream, Reply, bLoginSession, session, Client.find("wts.PAGE"));
				if ( bReceiveOK == false ) {
					if ( isDT ) {
						uLog.Log("X", "Error receivePacket for Debitech payment report. DT id:"+Query.find("$DT_NR"));
					} else {
						ShowErrorMessage("903", Reply , toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					}
					uSock.disconnectHost();
					return;
				}
				uSock.disconnectHost();
				if ( isDT ) {
					toClient.print("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>");
					toClient.close();
					uLog.Log("D", "Debitech payment report exit. DT id:"+Query.find("$DT_NR"));
					return;
				}
			}

			// Lagrar svaret ifrån wtse i Reply hashtable
			bReceiveOK = Reply.parsePacket();
			if ( bReceiveOK == true ) {
				switch (Reply.getType()) {
					case 3:
						ShowErrorMessage("902", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
						return;
					case 4:
						ShowErrorMessage("901", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
						return;
					default:
	
						boolean bFail;
						bFail = !Reply.find("wts.STATUS").equals("0");
						
						// Set språk
						if ( !bFail && session.getAttribute("LANG")==null ) {
							String PyLcode = null;
							
							if ( par.toUpperCase().equals("O") ) {
								PyLcode = "sv";
							} else {
								try {
									PyLcode = Reply.findRecordInSection("lang", "$22448", 0);
								} catch (Exception e) {}
								if (PyLcode == null || PyLcode.equals("") ) PyLcode = m_sDefaultLang;
								if ( !(PyLcode.toLowerCase()).equals("sv") ) {
									session.setAttribute("hLang", loadLanguage(PyLcode.toLowerCase(), req.getHeader("Host"), m_sHomedir, m_sRoot));
								} else {
									lang = m_sDefaultLang;
									Hashtable hLang = loadLanguage(lang, req.getHeader("Host"), m_sHomedir, m_sRoot);
									if ( hLang != null ) {
										session.setAttribute("hLang", hLang);
									} else {
										session.removeAttribute("hLang");
									}
								}
							}
							session.setAttribute("LANG", PyLcode.toLowerCase());
						}

						//Gå in om det är en loginsession. Direkt efter login läggs ett nytt objekt in i HTTPSessionen.
						if (bLoginSession) {
					        //Gå in om log i misslyckades.
							if (bFail) {
					            createSession(session,2);
								ShowErrorMessage(Reply.find("wts.STATUS"), Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
								break;

							//Användaren har inloggat sig eller registrerat sig.
							} else {
					            uLog.Log("D", "Maxsess: " + m_iMaxSessions + " size: " + sessionReg.Size());
					        	if (m_iMaxSessions > 0) {
									//Kontrollerat att det inte finns för många aktiva sessioner.
									if (m_iMaxSessions > sessionReg.Size()) { 
										createSession(session, 2);
					        		} else {
					        			ShowErrorMessage("905", Reply , toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
									}
								} else {
									createSession(session, 2);
								}							
							}
						}
	
						// Return if everything is OK			
						if ( !bFail ) {
							UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
							if ( !uParse.ParseHtmlFile(Reply, toClient, session, req.getHeader("Host"), m_sRoot, Client.find("wts.PAGE"), m_sHomedir, "0", (Client.find("use_dynacount").equals("1")) ) ) {
								ShowErrorMessage("904", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
							}
						} else {
							
							UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
							
							// Ifall mall ej satt visa huvudmallen med statuskoden
							if (Client.find("wts.PAGEX").equals("")) {
								ShowErrorMessage(Reply.find("wts.STATUS"), Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
							} else {
								if ( !uParse.ParseHtmlFile(Reply, toClient, session, req.getHeader("Host"), m_sRoot, Client.find("wts.PAGEX"), m_sHomedir, Reply.find("wts.STATUS"), false) ) {
									ShowErrorMessage("904", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
								}
							}
							
						}
						
						break;
				} // switch
			} else {
	
				ShowErrorMessage("909", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
	
			}
		} catch (Exception e) {
			ShowErrorMessage("909", new UnikumReply(m_bSSL), toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", "", m_sHomedir, "", null, false);
			uLog.Log("X", "Annat fel..: " + e.getMessage());
			System.out.println(e.getMessage());
		}
		toClient.close();
	} // doPost
	
	static synchronized int ExecuteSingle(us_pyra us, UniAttach uSock, HttpServletRequest req, PrintWriter toClient, HttpSession session, UnikumData Query, UnikumReply Reply, String par, String lang, boolean bWml, boolean isDT, String sWTSpage) {
		boolean bReceiveOK = false;
		if (!uSock.attachToHost()) {
			if ( isDT ) {
				uLog.Log("X", "Error attachToHost, single engine, for Debitech payment report. DT id:"+Query.find("$DT_NR"));
			} else if ( toClient != null && !isDT ) {
				us.ShowErrorMessage("903", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", sWTSpage, m_sHomedir, par, lang, bWml);
			}
			return 9;
		}

		if ( us.sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, 1, sWTSpage ) ) {
			bReceiveOK = us.receivePacket(uSock.m_InStream, Reply, false, null, sWTSpage);
		} else {
			if ( isDT ) {
				uLog.Log("X", "Error sendPacket, single engine, for Debitech payment report. DT id:"+Query.find("$DT_NR"));
			} else if ( toClient != null ) {
				us.ShowErrorMessage("903", Reply, toClient, session, req.getHeader("Host"), m_sRoot, "sys_stat", sWTSpage, m_sHomedir, par, lang, bWml);
			}
		}
		uSock.disconnectHost();
		return bReceiveOK?0:1;
	}

// -------- ShowErrorMessage ----------
// Denna funktion visar sysstat med en kod, dvs.
// om något fel uppstår går man hit med koden och mallfilen (sys_stat).

	protected void ShowErrorMessage(String error, UnikumReply Reply, PrintWriter toClient, HttpSession session,
									   String sURL, String sRoot, String sHtmlTemplate, String sOrigfile, String sHomedir, String par, String lang, boolean bWml)  {
		try {

			if ( m_bPageInError ) {
				error = new StringBuffer("1").append(error).append(";").append(sOrigfile).toString();
			} else {
				error = new StringBuffer("0").append(error).append(";").append(sOrigfile).toString();
			}
			//Visar sysstatsida
			UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
			uParse.ParseHtmlFile(Reply, toClient, session, sURL, sRoot, "sys_stat", sHomedir, error, false);
			toClient.close();

		} catch (Exception e) {
			uLog.Log("X", "Exception i us_pyra.ShowErrorMessage(): " + e.getMessage());
			System.out.println(e.getMessage());
		}
	} // ShowErrorMessage
	
	protected void showErr(HttpServletRequest req, HttpServletResponse res)  {
		try {
			res.setContentType("text/html");              // Get the output stream to write the reply.	
			PrintWriter out = res.getWriter();

			String html = req.getParameter("page");
			out.print(DIVTag.escapeMarkup(html));
			out.flush();
			out.close();
		} catch (Exception e){
			uLog.Log( "error in showErr()");
			uLog.Log( "X", e.getMessage() );
		}
	}
	
// ShowHtmlFile


	protected void ShowHtmlFile(PrintWriter toClient, HttpSession session, HttpServletRequest req,
								 String FileName, String par, String lang, boolean bWml) {

		UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
		UnikumReply ErrReply = new UnikumReply(m_bSSL);
		ErrReply.addPar("wts.STATUS", "0");
		if ( bWml) {
	    	uParse.ShowHtmlFile(ErrReply, toClient, session, req.getHeader("Host"), m_sRoot, new StringBuffer(String.valueOf(FileName)).append(".wml").toString(), m_sHomedir);
		} else {
			if ( !uParse.ShowHtmlFile(ErrReply, toClient, session, req.getHeader("Host"), m_sRoot, FileName, m_sHomedir)  ) {
	                toClient.println("<html>");
	                toClient.println(new StringBuffer("Could not show HTML-file ").append(FileName).toString());
	                toClient.println("</html>");
			}
		}

	}


    protected void createSession(HttpSession session,int iMode){
        Date now = new Date();

        try{
            sessionReg.addSession(session.getId(), now);
        } catch(Exception e) {
            uLog.Log("X", "error adding session to sessreg: " + e.getMessage() );
        }

        if(session.getAttribute("se.unikum.listener") == null){
		    BindingListener bind = new BindingListener(this, iMode, 0);
		    session.setAttribute("se.unikum.listener", bind);
	    }

    }


    // Returnerar inloggningsstatus för sessionen, 0 om ingen listener finns.
    protected int thisSession(HttpSession session){
         int iVal;
         try{
             BindingListener bind = (BindingListener) session.getAttribute("se.unikum.listener");
             iVal = bind.iLogIn;
         }catch(Exception e){
             iVal = 0;
         }
         return iVal;

    }


	protected boolean LoginCheck(String sName, String sPass) {
		UniCrypt u = new UniCrypt();
		return u.passwordOK(sName, sPass);
	}
	

	protected UnikumData clientPacket(HttpServletRequest req, HttpSession session) {
		// Plockar ut wts.PAGE-parametrar och use_dynacount ur requesten.
		// sess.-parametrar sparas i sessionen.
	
		UnikumData ClientPacket = new UnikumData();
	
		ClientPacket.setInit(0);
	
		String sessionVar;
		//Hämtar alla parametrar till metoden.
		Enumeration nameandvalues = req.getParameterNames();
	
		//Hämtar varje parameter och lägg in den i clientpacketet.
		while (nameandvalues.hasMoreElements()) {
	
			String name = (String)nameandvalues.nextElement();
			String value = req.getParameterValues(name)[0];
			if ( name.toLowerCase().startsWith("sess.") ) {
				//Hämtar ut namnet på sessionsvariabeln.
				sessionVar = name.substring(name.indexOf(".")+1);
	
				sessionVar = sessionVar.toUpperCase();
				session.setAttribute(sessionVar,value);
	
			} else if ( name.startsWith("wts.TIMEOUT") ) {
				ClientPacket.addPar("wts.TIMEOUT", value);
			} else if ( name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX")) {

				if (name.indexOf("(")>=0) {
					ClientPacket.addPar(name.substring(0,name.indexOf("(")), value);
				} else {
					ClientPacket.addPar(name, value);
				}
			} else if ( name.equals("use_dynacount") ) {
				if ( value.equals("1")) {
					ClientPacket.addPar(name, value);
				}
			}
		}

		return ClientPacket;
	} // clientPacket




    // Skickar ett logout-paket till Unikum för sessionen.
	public void AutomaticLogout(HttpSession session) {
		//Packet till WTSE
		UnikumData Query = buildLogoutPacket(session);
		//Packet ifrån WTSE
		UnikumReply Reply = new UnikumReply(m_bSSL);
	
		// CHECK IF IT REALLY CONNECTS TO UNIKUM
		UniAttach uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);

		if ( m_Engine==0 ) {
			int iSingleRet = ExecuteSingle(this, uSock, null, null, null, Query, Reply, "", m_sDefaultLang, false, false, "");
			if ( iSingleRet == 9 ) return;
		} else {
			if (!uSock.attachToHost()) {
				return;
			}
			//####### Gå mot host ########
	
			// Skicka data mot host.
			if ( sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, 1, "automaticLogout") )
				receivePacket(uSock.m_InStream, Reply, false, null, "automaticLogout");
			uSock.disconnectHost();
		}
		// Lagrar svaret ifrån wtse i Reply hashtable
		Reply.parsePacket();

		uLog.Log("D","closeDown UniAttach nedan");
		uSock.closeDown();
		uSock = null;
	} // AutomaticLogout

// --------- buildLogoutPacket
// Bygger ett logout-paket för sessionen

	protected UnikumData buildLogoutPacket(HttpSession session)
	{
		Date CurrentDate;
		CurrentDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");

		UnikumData UnikumPacket = new UnikumData();
		UnikumPacket.setInit(0);

		UnikumPacket.addPar("wts.SESSION", session.getId());
		UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
		UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));

		UnikumPacket.addPar("wts.ACTION", "logout");
		UnikumPacket.addPar("wts.END", "");

		return UnikumPacket;
	}
	

	// Bygger paketet till WTSE av requestens parametrar och de mallar som anges i wts.PAGE.
	
	protected UnikumData buildPacket(HttpServletRequest req, HttpSession session, boolean bPassThru, String par, String lang, boolean bWml, boolean bUseDynacount, boolean newLang) {
		Date CurrentDate;
		CurrentDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");
		UnikumData UnikumPacket = new UnikumData();
		String name;
		String value;
		String[] multivalue = req.getParameterValues("multivalue");
		
		UnikumPacket.setInit(0);
		
		UnikumPacket.addPar("wts.SESSION", session.getId());
		UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
		UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));

		if ( bPassThru ) {
			UnikumPacket.addPar("wts.ACCESS", "passthru");
		}
		
		// Language
		if ( newLang ) {
			String lng = (lang==null?"":lang);
			UnikumPacket.addPar("$13065", lng);
		}		

		try
		{
			//Hämta parametrar ifrån klienten
			Enumeration nameandvalues = req.getParameterNames();

			while (nameandvalues.hasMoreElements()) {

				name = (String)nameandvalues.nextElement();
				value = req.getParameterValues(name)[0];
				
				if ( name.equals("$21") ) {
					value = encodeLineBreaks(value);
				} else if (  name.toLowerCase().startsWith("dynacount") && (value!=null && !value.equals("")) ) {
					if ( value.equals("off") ) {
						session.removeAttribute("dyncnt_count");
						session.removeAttribute("dyncnt_sect");	
					} else {
						try {
							// Sektionen anges efter dynacount_, värdet är count
							String s_dynacount_sect = name.substring( name.indexOf("_")+1 );
							session.setAttribute("dyncnt_count", value);
							session.setAttribute("dyncnt_sect", s_dynacount_sect);
						} catch (Exception ex) {
							session.removeAttribute("dyncnt_count");
							session.removeAttribute("dyncnt_sect");
						}
					}
				} else if ( name.equals("login_NAME") || name.equals("login_PASSWORD") ) {
					// Om inte wml
					if ( !bWml) {
						try {
							value = decryptLogin(value);
						} catch (NumberFormatException e) {
							uLog.Log("X", "decryptLogin " + name + ": " + e.getMessage());
						}
					}
				} else if ( name.equals("$DT_NR") ) {
					SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat timeF = new SimpleDateFormat("HH.mm.ss");
					UnikumPacket.addParNoDupl("$ORDER_DATE", dateF.format(CurrentDate).substring(2) );	// yyMMdd
					UnikumPacket.addParNoDupl("$ORDER_TIME", timeF.format(CurrentDate) );				// HH.mm.ss
				}
				
				if (!name.startsWith("wts.PAGE(") && !name.equals("wts.PAGE") && !name.equals("wts.PAGEX")) {
					if (name.indexOf("(")>=0) {
						//Multicheckbox?
						if (multivalue != null) {
							for (int i = 0; i<multivalue.length; i++ ) {
								if (multivalue[i].equals(name.substring(0,name.indexOf("(")))) {
									UnikumPacket.addPar(name, value);
								} else {
									UnikumPacket.addParNoDupl(name.substring(0,name.indexOf("(")), value);
								}
							}
						} else {
							UnikumPacket.addParNoDupl(name.substring(0,name.indexOf("(")), value);
						}
                    } else {

						UnikumPacket.addParNoDupl(name, value);
					}
				}
			} //while-loop

		} catch (Exception e) {
			uLog.Log("X", "ERROR 2:"+e.getMessage());
		}

		
		// Scanna mallarna
		try
		{
			//Hämta parametrar ifrån klienten
			Enumeration nameandvalues = req.getParameterNames();
	
			while (nameandvalues.hasMoreElements()) {
	
				name = (String)nameandvalues.nextElement();
				value = req.getParameterValues(name)[0];
	
				if ( name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") ) {
					// Scanna mallen
					UnikumParse uScan = new UnikumParse(bWml, lang, par, m_bSSL);
					uScan.ScanHtmlFile(UnikumPacket, req.getHeader("Host"), m_sRoot, value, m_sHomedir, session, bUseDynacount);

					if (value.length()>7 && value.substring(3,7).equals("btre")) UnikumPacket.setParNoDupl("wts.KEY", req.getParameter("VA"));					
				}
			}

		} catch (Exception e) {
			uLog.Log("X", "ERROR 3:" + e.getMessage());
		}
		
		UnikumPacket.addPar("wts.END", "");
		return UnikumPacket;
	} // buildpacket

// --------- sendPacket
// Denna skickar paketet till WTSE, för tolkning.

	protected boolean sendPacket(Socket sSocket, DataOutputStream OutStream, UnikumData UnikumPacket, int type, String page)
	{
		String outgoing = null;
		boolean bOk;
		//Gå in om anslutna mot WTSE.
		if (sSocket != null) {
			outgoing = UnikumPacket.buildPacket(type);
			uLog.Log("S", "sendPacket, ska skicka data till wtse portnr: "+sSocket.getPort());
		}
	
	
	    if (outgoing == null) {
	    	return false;
	    }
	
		char firstByte;
		if ( m_iCrypt == 0 ) {
			firstByte= 0x00;
		} else {
			firstByte= 0x02;
		}

	    bOk = send(OutStream, outgoing, firstByte, page);
	
	    return bOk;
	} // sendPacket
///////////////

	public boolean receivePacket(DataInputStream InStream, UnikumReply Reply, boolean bLogin, HttpSession session, String page)
	{
		String Packet = receive(InStream, bLogin, session, page);
	
		if ( Packet.equals("ERROR") ) {
			Reply.setPacketERROR();
			return true;
		}
		else if ( Packet.equals("FALSE") ) {
			Reply.setPacketERROR();
			return false;
		}
		else Reply.setPacket(Packet);

		return true;
	} // receivePacket
	

	
	public boolean send(DataOutputStream OutStream, String outgoing, char firstByte, String page) {
		
		String scode = null;
		String sOne = "000000";
		int iNoCode = 8;	// Headerns längd: ett kontrolltecken och sju siffror
				
		try {
			String aux = new StringBuffer(sOne).append(String.valueOf(outgoing.length()+iNoCode) ).toString();
			scode = aux.substring((aux.length())-(iNoCode-1));
	
			if ( firstByte== 0x02 ) {	
				UniCrypt u = new UniCrypt();
					
				outgoing = new StringBuffer(String.valueOf(firstByte))
					.append(scode)
					.append(u.encrypt("<crypt-key>", outgoing))
					.toString();
			} else {
				outgoing = new StringBuffer(String.valueOf(firstByte))
					.append(scode)
					.append(outgoing)
					.toString();
			}

			uLog.Log("D", new StringBuffer("***********Send (")
					.append(page)
					.append(") ***********************************************").toString() );
			uLog.Log("D", outgoing );
			

			try {	
				uLog.Log("S", "Skickar data till wtse");
				OutStream.write(outgoing.getBytes("ISO-8859-1"), 0, outgoing.length());
				OutStream.flush();
				
			} catch (IOException e) {
				uLog.Log("X", "Cryptation-no" );
				uLog.Log( "X", new StringBuffer("Server no longer responding (in send), shutting down ").append(e.getMessage()).toString());			
				return false;
			}
	
				return true;	
			
		} catch (Exception e) {			
			uLog.Log("X", new StringBuffer("Server no longer responding (in send), shutting down ")
				.append(e.getMessage())
				.toString());
			return false;
		}

	} // send

	///////////////////
	public boolean send(DataOutputStream OutStream, String outgoing, String key, String page) {
		
	    String scode = null;
	    String sOne = "000000";
	    int iNoCode = 8;	// Headerns längd: nyckeln och längdsiffrorna
	    		
		try { 
			String aux = new StringBuffer(sOne).append(String.valueOf(outgoing.length()+iNoCode) ).toString();
			scode = aux.substring((aux.length())-(iNoCode-key.length()));
	
			outgoing = new StringBuffer(key)
				.append(scode)
				.append(outgoing)
				.toString();

			uLog.Log("D", 
					new StringBuffer("***********Send (")
							.append(page)
							.append(") ***********************************************")
							.toString() );
							
			uLog.Log("D", outgoing );
	
			try {	
				OutStream.write(outgoing.getBytes("ISO-8859-1"), 0, outgoing.length());
				OutStream.flush();				
			} catch (IOException e) {
	
				uLog.Log( "X", 
					new StringBuffer("Server no longer responding (in send), shutting down ")
						.append(e.getMessage())
						.toString() );

				return false;
			}	
			return true;
		} catch (Exception e) {			
			uLog.Log( "X", 
				new StringBuffer("Server no longer responding (in send), shutting down ")
					.append(e.getMessage())
					.toString() );
				
			return false;
		}
	} // send

	

	//////////////////////
	
	public String receive(DataInputStream InStream, boolean bLogin, HttpSession session, String page)
	{
		UniCrypt u;

		int iLen; // Antal tecken
		boolean eop;
		byte[] Stream;
		String Block;
		char charAt;
		String Packet;
		int iPacketSize;
		u = new UniCrypt();
		eop = false;

		// Första tecknet är ett kontrolltecken, följande sju tecken anger paketets totala längd.
	
		try
		{
			// get from server
			BufferedInputStream buffStream = new BufferedInputStream(InStream);

			// Read bytearray
			try
		    {
				Stream = new byte[m_nBufLen];
		    	iLen = buffStream.read(Stream, 0, m_nBufLen);
	
				if ( iLen == 0 ) {
			    	return "ERROR";
				}

				Block = new String(Stream, "ISO-8859-1");	
				
				charAt = Block.charAt(0);
				iPacketSize = Integer.parseInt(Block.substring(1,8));
				Block = Block.substring(8, iLen);

				Packet = Block;
				
		    	if ( iLen != iPacketSize ) {
					
					while (!eop) {
				    	Stream = new byte[m_nBufLen];
				    	iLen = buffStream.read(Stream, 0, m_nBufLen);

						if ( iLen > 0 ) {
				    		Block = new String(Stream, "ISO-8859-1");
						    Block = Block.substring(0, iLen);
							Packet = new StringBuffer(Packet).append(Block).toString();
						} else {
					    	return "ERROR";
						}
				    	if (Packet.length() == iPacketSize-8) {
							eop = true;
				    	}
					}
				} else {
					eop = true;
				}

				if (charAt == 0x02) {
					
					Packet = u.decrypt("<crypt-key>", Packet);
				}

			}
		    catch (IOException f)
		    {
		    	uLog.Log( "X", new StringBuffer("receive: IOException ").append(f.getMessage()).toString());
		    	return "FALSE";
		    }

			uLog.Log("D", new StringBuffer("******Reply (").append(page).append(") **************************************************").toString());
			uLog.Log("D", Packet );

			return Packet; 

				
		}
		catch (Exception f)
		{
	    	uLog.Log( "X", "receivePacket error");	
	    	uLog.Log( "X", new StringBuffer("receive: Exception ").append(f.getMessage()).toString());
			return "FALSE";
		}

	
	} // receive
	

	private Hashtable loadLanguage(String lang, String sURL, String sHomedir, String sRoot) {
			String path = null;
			InputStream in = null;
			URL documentBase = null;
			int c;
			StringBuffer sBuff = null;
			Hashtable hLang = null;

			try {
				if ( !sHomedir.equals("0") ) {
						path = new StringBuffer(sHomedir).append(sRoot).append("hk_l_").append(lang).append(".usp").toString();
						in = new FileInputStream(path);
				} else {
					// servlettens egna sidor, inte den host som requesten anger
					sRoot = sRoot.replace('\\','/');
					path = new StringBuffer("/").append(sRoot).append("hk_l_").append(lang).append(".usp").toString();
					documentBase = getServletContext().getResource(path);
					in = documentBase.openStream();					
				}
	
				sBuff = new StringBuffer(6000);
				while ((c = in.read())!=-1) {
					sBuff.append((char)c);
				}
				in.close();
				
				StringTokenizer st = new StringTokenizer(sBuff.toString(),"\r\n");
				
				hLang = new Hashtable(st.countTokens());
				String key = "";
				String value = "";
				while (st.hasMoreTokens()) {
					String row = st.nextToken().trim();
					int ix1;
					if ( (ix1 = row.indexOf("="))!=-1 && !row.startsWith("//") ) {
						key = row.substring(0, ix1).trim();
						value = row.substring((row.indexOf("[",ix1)+1), (row.indexOf("]",ix1))).trim();
						hLang.put(key, value);
					}
				}
				
				return hLang;
				
			} catch (Exception e) {
				if ( !lang.equals("sv") )
					uLog.Log( "X", "Exception i us_pyra.loadLanguage(): " + e.getMessage());
			}
			return hLang;
	}
	
	
	
	private String encodeLineBreaks(String message) {
		StringTokenizer toker = new StringTokenizer(message,"\r\n");
		String newMessage;
		try {
			newMessage = toker.nextToken();
		} catch (NoSuchElementException e) {
			return message;
		}

		while (toker.hasMoreTokens()) {
			newMessage = new StringBuffer(newMessage).append("<BR>").toString();
			newMessage = new StringBuffer(newMessage).append(toker.nextToken()).toString();
		}
		return newMessage;
	}
	
	private void runTest(HttpServletRequest req, HttpServletResponse res, HttpSession session) {
		try {
			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			String[] sType = req.getParameterValues("test_type");	//s_initpar, s_log, s_curses, w_sspyr1, w_sspyr2, w_ssbak, w_ssinfo, w_sslog, (w_wtscom, b_betacom),
			if ( sType == null )	//, w_ssbak2, w_ssinfo2, w_sslog2, w_wtscom2, w_ssdumplist, w_ssdumplist2, w_ssgetdump, s_alive
				showTestMessage(out, "Bad parameter values: test_type=null");
			else {
				String sTestOut = "";
				String sTestIn = "";
				if ( sType[0].equals("s_initpar") ) {
					try {
						out.println("us_pyra version: " + m_us_pyra_version + "<br>");
						out.println("host=" + m_Host);
						out.println("port=" + m_Port);
						out.println("ssl=" + m_bSSL);
						out.println("engine=" + m_Engine);
						out.println("homedir=" + m_sHomedir);
						out.println("logging=" + m_iLogging);
						out.println("logdir=" + m_sLogDir);
						out.println("logfilename=" + m_sLogFileName);
						out.println("loglevel=" + m_sLoglevel);
						out.println("trycount=" + m_iTryCount);
						out.println("trywait=" + m_iTryWait);
						out.println("sockettimeout=" + m_iSocketTimeout);
						out.println("buffersize=" + m_nBufLen);
						if ( m_sRoot.equals("") ) {
							out.println("root=0");
						} else {
							out.println("root=" + m_sRoot.substring(0, m_sRoot.length()-1));
						}
						out.println("crypt=" + m_iCrypt);
						out.println("defaultlang=" + m_sDefaultLang);
						out.println("pageinerror=" + m_bPageInError);
						out.println("layoutdir=" + m_sTmpLayoutPath);
						out.println("imgdir=" + m_sTmpImgPath);

						if (m_Port2 != 0) {
							out.println("port2=" + m_Port2);
						}
						if (!m_Host2.equals("")) {
							out.println("host2=" + m_Host2);
						}
						out.flush();
						out.close();
					} catch (Exception e) {
						String sResult = "Could not retrieve init parameters.\n" + e.getMessage();
						showTestMessage(out, sResult);
					}
				} else if ( (sType[0].equals("s_log") || sType[0].equals("s_curses")) && thisSession(session)==0 ) {
					showTestMessage(out, "Not logged in: test_type=" + sType[0]);
				} else if ( sType[0].equals("s_log")) {
					try {
						String rad = null;
						FileReader frLog = new FileReader(new StringBuffer(m_sLogDir).append(m_fileSep).append(m_sLogFileName).append(".log").toString());
						BufferedReader in = new BufferedReader(frLog);
						while ((rad = in.readLine()) != null) {
							String sResult = new StringBuffer(rad).append("\n").toString();
							out.println(sResult);
						}
						in.close();
						out.flush();
						out.close();
					} catch (Exception e) {
						String sResult = "Could not retrieve logfile.\n" + e.getMessage();
						showTestMessage(out, sResult);
					}
				} else if ( sType[0].equals("s_curses")) {
					try {
						StringBuffer buff = new StringBuffer();
						Date creation = null;
						String id = null;
						int i=0;
						buff.append("<table><tr><th>Nr.</th><th>Session id</th><th>Creation time</th></tr>");
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");
						for ( Enumeration ids = sessionReg.sessIds(); ids.hasMoreElements(); ) {
							buff.append("<tr>");
							i++;
							id = (String)ids.nextElement();
							creation = sessionReg.getCreationTime(id);
							buff.append( new StringBuffer("<td>")
								.append(String.valueOf(i)).append("</td>").toString() );
							buff.append( new StringBuffer("<td>")
								.append(id).append("</td>").toString() );
							buff.append( new StringBuffer("<td>")
								.append(timeFormat.format(creation)).append("</td>").toString()
								);
							buff.append("</tr>");
						}
						buff.append("</table>");
						out.println(buff.toString());
						out.flush();
						out.close();
					} catch (Exception e) {
						String sResult = "Could not retrieve current sessions.\n" + e.getMessage();
						showTestMessage(out, sResult);
					}
				} else if ( sType[0].equals("s_alive")) {
					try {
						out.println("OK");
						out.flush();
						out.close();
					} catch (Exception e) {
						String sResult = "Alive-test failed";
						showTestMessage(out, sResult);
					}
				} else if ( sType[0].equals("w_ssinfo") || sType[0].equals("w_sslog") || sType[0].equals("w_sspyr1") || sType[0].equals("w_sspyr2") || sType[0].equals("w_ssdumplist") || sType[0].equals("w_ssgetdump")
					|| sType[0].equals("w_ssinfo2") || sType[0].equals("w_sslog2") || sType[0].equals("w_ssbak") || sType[0].equals("w_ssbak2") || sType[0].equals("w_ssdumplist2") ) {
					boolean testOK;
					sTestOut = "";
					int iPort = m_Port+1;	// Service port numbers
					int iPort2 = m_Port2+1;	// Service port numbers

					UniAttach uSock;
					if (sType[0].equals("w_ssinfo2") || sType[0].equals("w_sslog2") || sType[0].equals("w_ssdumplist2") || (sType[0].equals("w_ssbak2") && m_Port2 != 0) ) {
						uSock = new UniAttach(iPort2, m_Host2, 0, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);
					} else {
						uSock = new UniAttach(iPort, m_Host, 0, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);
					}
					if (!uSock.attachToHost()) {
						showTestMessage(out, "Could not attach to host - WTS down");
						return;
					}
					if ( sType[0].equals("w_ssinfo") || sType[0].equals("w_ssinfo2") ) {	// Service_info
						testOK = send(uSock.m_OutStream, sTestOut, '0', "w_ssinfo");
						if ( !testOK ) {
							showTestMessage(out, "Service_info send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_ssinfo");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "Service_info receive failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_sslog") || sType[0].equals("w_sslog2") ) {	// Service_log
						testOK = send(uSock.m_OutStream, sTestOut, '1', "w_sslog");
						if ( !testOK ) {
							showTestMessage(out, "Service_log send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_sslog");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "Service_log receive failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_ssbak") || sType[0].equals("w_ssbak2") ) {	// Log backup
						testOK = send(uSock.m_OutStream, sTestOut, '7', "w_sslog");
						if ( !testOK ) {
							showTestMessage(out, "Service_log send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_sslog");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "Service_log receive failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_sspyr1") ) {	// Service pyr1
						testOK = send(uSock.m_OutStream, sTestOut, '2', "w_sspyr1");
						if ( !testOK ) {
							showTestMessage(out, "Service_log send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr1");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "Service_log receive failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_sspyr2") ) {	// Service pyr2
						testOK = send(uSock.m_OutStream, sTestOut, '3', "w_sspyr2");
						if ( !testOK ) {
							showTestMessage(out, "Service_log send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr2");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "Service_log receive failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_ssdumplist") || sType[0].equals("w_ssdumplist2") ) {
						testOK = send(uSock.m_OutStream, sTestOut, '4', "w_ssdumplist");
						if ( !testOK ) {
							showTestMessage(out, "w_ssdumplist send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_ssdumplist");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "w_ssdumplist failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}
					if ( sType[0].equals("w_ssgetdump") ) {
						if ( sType.length < 2 ) {
							showTestMessage(out, "Bad parameter values: test_type");
							uSock.disconnectHost();
							return;
						}
						if ( sType[1].charAt(0) == '0' && sType[1].length() > 1 ) {
							sType[1] = sType[1].substring(1);
						}
						testOK = send(uSock.m_OutStream, sTestOut, (new StringBuffer("5").append(sType[1]).toString()), "w_ssgetdump");
						if ( !testOK ) {
							showTestMessage(out, "w_ssgetdump send failure");
							uSock.disconnectHost();
							return;
						}
						sTestIn = receive(uSock.m_InStream, false, null, "w_ssgetdump");
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) {
							showTestMessage(out, "w_ssgetdump failure");
							uSock.disconnectHost();
							return;
						}
						out.println(sTestIn);
						out.flush();
						out.close();
						uSock.disconnectHost();
						return;
					}					
				} else if ( sType[0].equals("w_wtscom") || sType[0].equals("w_wtscom2") || sType[0].equals("b_betacom") ) {
					char c1 = 0;
					int iPort = m_Port;
					int[] defTestSeries = {50, 2000, 16000};
					int[] testseries;
					int size;
					String[] sSize = req.getParameterValues("size");
					if (sSize == null){
						testseries = new int[defTestSeries.length];
						for ( int i = 0; i < defTestSeries.length; i++) testseries[i] = defTestSeries[i];
					} else {
						testseries = new int[sSize.length];
						for (int i=0; i<sSize.length; i++) {
							size = Integer.parseInt(sSize[i]);
							if (size < 50) size = 50;
							testseries[i] = size;
						}
					}
					char[] cBuff;
					StringBuffer buff = new StringBuffer();
					String sResult = "";
					buff.append("<table><tr><th>Nr.</th><th>Storlek (byte)</th><th>Status</th><th>Tid (ms)</th></tr>");
					for ( int i=0; i<testseries.length; i++) {
						boolean testOK = true;
						cBuff = new char[testseries[i]];
						for (int j=0; j<testseries[i]; j++) cBuff[j] = 'W';
						sTestOut = new String(cBuff);
						if ( sType[0].equals("w_wtscom") || sType[0].equals("w_wtscom2") ) {
							c1 = '\u0004';
						} else if ( sType[0].equals("b_betacom") ) {
							c1 = '\b';
						}
						UniAttach uSock;
						//Anropar som vanligt om det inte är wtscom2
						if (sType[0].equals("w_wtscom2") && m_Port2!=0){
							iPort = m_Port2;
							uSock = new UniAttach(iPort, m_Host2, 1, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive); 
						} else {
							uSock = new UniAttach(iPort, m_Host, 1, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);
						}
						if (!uSock.attachToHost()) {
							testOK = false;
						}
						Date time1 = new Date();
						if ( testOK && !send(uSock.m_OutStream, sTestOut, c1, "w_wtscom/b_betacom")) {
							testOK = false;
						}
						if ( testOK ) {
							sTestIn = receive(uSock.m_InStream, false, null, "w_wtscom/b_betacom");
						}
						Date time2 = new Date();
						if ( uSock.m_Socket != null ) {
							uSock.disconnectHost();
						}
						if ( sTestIn.equals("ERROR") || sTestIn.equals("FALSE") ) testOK = false;
						if ( sTestIn.length() != testseries[i] ) testOK = false;
						if (sTestIn.length() < 50) {
							out.println(sTestIn);
							out.flush();
							out.close();
							return;
						}
						for ( int k=10; k<40; k++ ) if (sTestIn.charAt(k) != 'X') testOK = false;
						buff.append( new StringBuffer("<tr><td>").append(String.valueOf(i+1)).append("</td>").toString() );
						buff.append( new StringBuffer("<td>").append(String.valueOf(testseries[i])).append("</td>").toString() );
						if ( testOK ) {
							buff.append( new StringBuffer("<td>OK</td><td>").append(String.valueOf(time2.getTime()-time1.getTime())).append("</td>").toString() );
						}  else {
							buff.append("<td>FAIL</td>");
						}
						buff.append("</tr>");
					}
					buff.append("</table>");
					out.println(buff.toString());
					out.flush();
					out.close();
					return;
				} else {
						showTestMessage(out, "Bad parameter values: test_type");
						return;
				}
			}
		} catch (Exception e){
			uLog.Log("error in runTest()");
			uLog.Log( "X", e.getMessage() );
		}
	}
	
	private void showTestMessage(PrintWriter out, String message) {
		out.println(message);
		out.flush();
		out.close();
	}

	private void showTestResult(PrintWriter out, String result) {
		out.println(result);
		out.flush();
		out.close();
	}

	

	// Avkodar inloggningsuppgifter som kodats i klienten
	private String decryptLogin(String in) {
		int c,y;
		StringBuffer out = new StringBuffer();
		// Avkoda &#nnn;-tecken
		for ( int i=0; i<in.length(); i++ ) {
			c = in.charAt(i);
			if ( in.length() > i+5 && in.charAt(i)=='&' && in.charAt(i+1)=='#' && in.charAt(i+5)==';' ) {
				out.append( (char)Integer.parseInt(in.substring(i+2, i+5)) );
				i = i+5;
			} else {
				out.append( (char)c );
			}
		}
	
		in = out.toString();
		out = new StringBuffer();
		
		for (int i=0; i<in.length(); i++) {			
			y = in.length()-(in.length()%(i+1));
			c = in.charAt(i);
			if ( c == 228 || c == 229 || c==246 || c==214 || c==197 || c==196 || c==198 || c==216 || c==220 || c==230 || c==248 || c==252 ) {
				out.append( (char)c);
			} else {
				if ( (c-y) < 32 ) {
					c += 95;
				}
				c = c - y;
				out.append((char)c);
			}
		}
		return out.toString();
	}
	private void setUserInfo(HttpServletRequest req, HttpSession session) {
		String sUserAgent = req.getHeader("User-Agent");
		session.setAttribute("UA", sUserAgent);
		if ( sUserAgent == null ) sUserAgent = "";

		// Contains Windows or Macintosh
		if ( sUserAgent.indexOf("Windows") != -1 ) {
			session.setAttribute("OS", "WIN");
		} else {
			session.setAttribute("OS", "MAC");
		}

		// Contains MSIE or Mozilla/4 or Gecko
		if ( sUserAgent.indexOf("MSIE") != -1 ) {
			if ( sUserAgent.indexOf("MSIE 4")!=-1 ) {
				session.setAttribute("BROWSER", "IE45");
			} else {
				session.setAttribute("BROWSER", "IEOK");
			}
		} else if ( sUserAgent.indexOf("Mozilla/4")!=-1 ) {
			session.setAttribute("BROWSER", "N4");
		} else {
			session.setAttribute("BROWSER", "NOK");
		}
	}
	
}
