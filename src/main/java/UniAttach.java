/*
 * Opens a TCP connection to a server, either straight to a configured port or, when the engine
 * setting is 1, by first asking a port server for a port number and then connecting to that port
 * on the same host. attachToHost and attachToHost2 retry attachHost and attachHost2, which call
 * GetNewPort or GetNewPort2 for the number, with 0 meaning failure. In keep-connected mode the
 * port request goes over one static socket shared by all instances and guarded by a static busy
 * flag; it sends a command and parses the reply from its sixth character on. Otherwise a fresh
 * socket is opened per request and the whole reply is parsed. The resulting connection is left in
 * m_Socket and its streams until disconnectHost; closeDown drops the shared socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

/** @serial exclude */

class UniAttach
{
	/**
	 * First endpoint: with m_Engine 1 it is the port server, otherwise the port connected to
	 * directly.
	 */
	private int m_Port;
	private String m_Host;
	/**
	 * Second endpoint, used only by attachToHost2 and GetNewPort2; the seven-argument constructor
	 * leaves it at 0 and the empty string.
	 */
	private int m_Port2 = 0;
	private String m_Host2 = "";

	/**
	 * Only the value 1 triggers a port request; any other value connects straight to m_Port or
	 * m_Port2.
	 */
	private  int m_Engine;
	/**
	 * The try count bounds both the attach retry loops and the wait for the busy flag in
	 * GetNewPort; the wait is the sleep in milliseconds between tries; the timeout goes to
	 * setSoTimeout on every socket opened here.
	 */
	private  int m_iTryCount;
	private  int m_iTryWait;
	private  int m_iSocketTimeout;
	/**
	 * Chooses between the shared socket with a command exchange and a fresh socket where the
	 * server sends the port unprompted; it also changes how receiveNewPort parses.
	 */
	private  boolean m_KeepConnected;

	/**
	 * Set by attachHost or attachHost2 on success; each success replaces the reference held here.
	 */
	Socket m_Socket;
	/**
	 * Static, so one connection serves every instance; created lazily by GetNewPort and dropped by
	 * closeDown.
	 */
	private static Socket  m_GlobalSocket;
	/**
	 * GetNewPort sets this while it uses m_GlobalSocket and clears it in its finally block; other
	 * callers poll it under the UniAttach.class lock.
	 */
	private static volatile boolean bBusy = false;
	
	
    /**
     * Rebuilt over m_Socket by each successful attach; callers exchange data through these.
     */
    DataInputStream	m_InStream; 
    DataOutputStream  m_OutStream; 

   
	//Skapar ett objekt av klassen UniAttach
	public UniAttach(int Port, String Host, int Engine, int iTryCount, int iTryWait, int iSocketTimeout,
					 boolean bKeepConnected)
	{
		// Only stores settings; no connection is opened until an attach method is called.
		m_Port = Port; 
		m_Host = Host; 
		m_Engine = Engine;
		m_iTryCount = iTryCount; 
		m_iTryWait = iTryWait;
		m_iSocketTimeout = iSocketTimeout;
		m_KeepConnected = bKeepConnected;

	}  

	public UniAttach(int Port, String Host, int Port2, String Host2,
					 int Engine, int iTryCount, int iTryWait, int iSocketTimeout,
					 boolean bKeepConnected)
	{
		m_Port = Port; 
		m_Host = Host; 
		m_Port2 = Port2;
		m_Host2 = Host2; 
		m_Engine = Engine;
		m_iTryCount = iTryCount; 
		m_iTryWait = iTryWait; 
		m_iSocketTimeout = iSocketTimeout;
		m_KeepConnected = bKeepConnected;

	}
	
	/**
	 * Tries attachHost up to m_iTryCount times with m_iTryWait between tries. With a count of 3:
	 * try 1 fails, count 2; try 2 fails, count 1 and terminateFault set; try 3 fails and logs,
	 * count 0, loop ends.
	 */
	public boolean attachToHost()    // actually tries to attach to the ports
	{
		int attachCount = m_iTryCount; 
		boolean terminateFault = false;
		boolean attached = false;
	    try  {
	    	while(true)  {
		    	if ((attached = attachHost(terminateFault)) == true)
		    		return attached;
		    	attachCount--;
		    	// wait before the next try
				try {
					Thread.sleep(m_iTryWait);
				}
				catch (InterruptedException e) {
					us_pyra.uLog.Log("X", "attachToHost: Server no longer responding, shutting down" + e.getMessage()) ;
					break;
				}
				// With a count of 1 or less the count is already 0 here, so the loop ends after
				// one try that never ran with terminateFault set.
				if (attachCount < 2)  {
					// last try, so log the failure
					terminateFault = true;
				}  
				// The sleep above also runs after the last failed try, before this exit.
				if (attachCount <= 0) {
					break;
				}
				
			} 
	    } catch (Exception e)  {
	     	us_pyra.uLog.Log("X", "attachToHost: Other exception" + e.getMessage());
	    }	
		return attached;
	}

	/**
	 * Same retry scheme as attachToHost, driving attachHost2 against the second endpoint.
	 */
	public boolean attachToHost2()    // actually tries to attach to the ports
	{
		int attachCount = m_iTryCount; 
		boolean terminateFault = false;
		boolean attached = false;
	    try  {
	    	while(true)  {
		    	if ((attached = attachHost2(terminateFault)) == true)
		    		return attached;
		    	attachCount--;
		    	// wait before the next try
				try {
					Thread.sleep(m_iTryWait);
				}
				catch (InterruptedException e) {
					us_pyra.uLog.Log("X", "attachToHost2: Server no longer responding, shutting down" + e.getMessage()) ;
					break;
				}
				if (attachCount < 2)  {
					// last try, so log the failure
					terminateFault = true;
				}  
				if (attachCount <= 0) {
					break;
				}
				
			} 
	    } catch (Exception e)  {
	     	us_pyra.uLog.Log("X", "attachToHost: Other exception" + e.getMessage());
	    }	
		return attached;
	}
	
	
	//Metoden anropas enb gång från attachHost
	private int GetNewPort(boolean terminateFault)
	{
	    int iNewPort= 0;

	    int attachCount = m_iTryCount;

	    byte[] Stream = new byte[100];

	
	    // Polls for the busy flag, sleeping m_iTryWait after each failed check; after m_iTryCount
	    // checks or an interrupt it stops waiting and carries on anyway.
	    if (m_KeepConnected  == true)
	    {
	    	while(true)  
		    {
		    	synchronized (UniAttach.class) {
		    		if (bBusy == false) {
		    			bBusy = true;
		    			break;
		    		}
		    	}
		    		
		    	attachCount--;
		    				    	
		    	// wait while another request is using the shared socket
		    	try 
		    	{
		    		Thread.sleep(m_iTryWait);
				}
				catch (InterruptedException e)
				{
					us_pyra.uLog.Log("X", "GetNewPort: WTS no longer responding, shutting down" + e.getMessage()) ;
					break;
				}

				if (attachCount <= 0) 
					break;
		    }
	    }

	    try  
	    {
	    	// Set on every path here, including when the wait loop gave up or keep-connected is
	    	// off.
	    	bBusy = true;

	    	if (m_GlobalSocket == null && m_KeepConnected)
	    	{
	    		us_pyra.uLog.Log("S", "i GetNewPort,  m_GlobalSocket SKA skapas");
	    		m_GlobalSocket = new Socket(m_Host, m_Port);   //ONLY FIRST TIME
			     
	    		if (m_KeepConnected  == true)    //anropar "setKeepAlive" om Connect = true
	    			m_GlobalSocket.setKeepAlive(true);
	    	}
	    	else 
	    	{
	    		// Per-request mode: the server sends the number as soon as the connection opens,
	    		// and the whole read (up to 100 bytes) must be decimal, e.g. "4001" gives 4001.
	    		if (m_KeepConnected  == false)
	    		{
	    			Socket sSocket = null;
	    			try
	    			{  	    			
	    				us_pyra.uLog.Log("S", "i GetNewPort, skapar lokal socket");
	    				sSocket = new  Socket(m_Host, m_Port);	  
	    				sSocket.setSoTimeout(m_iSocketTimeout); //min tid att vänta
	    				DataInputStream InStream = new DataInputStream(sSocket.getInputStream());
	    				DataOutputStream OutStream = new DataOutputStream(sSocket.getOutputStream());
		
	    				us_pyra.uLog.Log("S", "i GetNewPort, ska göra 'InStream.read' nu!");
	    				int iLen = InStream.read(Stream, 0, Stream.length);
	    				// A return here still runs both finally blocks, closing the local socket
	    				// and clearing bBusy.
	    				if (iLen < 0) return 0;	// stängd utan portnr
	    				String sNewPort = new String(Stream, 0, iLen);
		    			iNewPort = Integer.parseInt(sNewPort); 				// WTS läser in portnr
	    
	    				us_pyra.uLog.Log("S", "i GetNewPort, stänger lokal socket nu!");
	    				sSocket.close();

	    			}

	    			catch (IOException f)
	    			{
	    				us_pyra.uLog.Log("X", "GetNewPort: IOException " + f.getMessage() 
	    			    		+ " portnr: " + iNewPort);	    		
	    				return 0;
	    			}    		    

	    			catch (NumberFormatException n)
	    			{
	    				us_pyra.uLog.Log("X", "GetNewPort: NumberFormatException <" + n.getMessage() + ">" 
		    						+ "portnr: " + iNewPort);	    		
	    				return 0;
	    			}
	    			finally
	    			{
	    				// An IOException from this close is caught by the outer handler, which
	    				// also yields 0.
	    				if (sSocket != null) sSocket.close();
	    			}
	    		}    		
	         		
	    	}

	    	// The shared socket takes the timeout of whichever instance used it last.
	    	if (m_KeepConnected  == true)
	    	{    		
	    		try
	    		{
	    			m_GlobalSocket.setSoTimeout(m_iSocketTimeout); //min tid att vänta
	    		}
	    		catch (Exception e)
	    		{
	    			us_pyra.uLog.Log("X", "m_GlobalSocket.setSoTimeout GetNewPort, m_iSocketTimeout = "
	    			                                + m_iSocketTimeout
	    			                                + " (Host=" + m_Host + " Port=" + iNewPort + ") " + e.getMessage());
	    		}
		}
	    	           
	    	try
    		{  
	    		if (m_KeepConnected == true)
	    		{    	
	    			DataInputStream InStream = new DataInputStream(m_GlobalSocket.getInputStream());	
	    			DataOutputStream OutStream = new DataOutputStream(m_GlobalSocket.getOutputStream());
	    				    								       			    		       			                 	
	    			// Ten characters: the command text followed by five spaces.
	    			String sNewPort = "CMD:P     ";  //anropar NewPort

	    			//här slängs ett undantag om socketen är stängd 
	    			try
	    			{
	    				OutStream.write(sNewPort.getBytes());
	    			}	     			 
	    		    catch (Exception e)   //också om null för m_GlobalSocket
	    		    {
	    		    	us_pyra.uLog.Log("S", "i GetNewPort,  skapar ny m_GlobalSocket eftersom gamla stängd");
	    		    	try { m_GlobalSocket.close(); } catch (IOException c) {}
	    		    	m_GlobalSocket = null;	// a later call makes a new one if this one fails
	    		    	m_GlobalSocket = new Socket(m_Host, m_Port);			     
	    		    	m_GlobalSocket.setSoTimeout(m_iSocketTimeout); //min tid att vänta
	    	
	    		    	InStream = new DataInputStream(m_GlobalSocket.getInputStream());	
		    			OutStream = new DataOutputStream(m_GlobalSocket.getOutputStream());
		    				    		    	
		    			OutStream.write(sNewPort.getBytes());
	    		    }
	    		 

	    			// Reads at most 10 bytes and drops the first five characters, so a
	    			// ten-character reply ending in "04001" gives 4001. A reply under five
	    			// characters throws StringIndexOutOfBoundsException, which escapes to
	    			// attachHost after the finally clears bBusy.
	    			int iLen = InStream.read(Stream, 0, 10);
	    			if (iLen < 0) return 0;	// stängd utan portnr
	    			sNewPort = new String(Stream, 0, iLen);
	    			iNewPort = Integer.parseInt(sNewPort.substring(5)); 				// WTS läser in portnr
	    		}

    		}
	    	catch (IOException f)
	    	{
	    	    us_pyra.uLog.Log("X", "GetNewPort: IOException " + f.getMessage() 
	    	    		+ " portnr: " + iNewPort);
	    		
	    		return 0;
	    	}    		    

	    	catch (NumberFormatException n)
	    	{
	    		us_pyra.uLog.Log("X", "GetNewPort: NumberFormatException <" + n.getMessage() + ">" 
	    						+ "portnr: " + iNewPort);
	    		
	    		return 0;
	    	}

	    	// A parsed 0 is indistinguishable from failure, so attachHost gives up on it.
	    	if (iNewPort == 0)   // skrivs bara ut om inget undantag kastas någonstans ovan 
	    		us_pyra.uLog.Log("S", "Multiengine: WTS returned a zero Port");

	    }
	       
	    catch (IOException e)
	    {
	        // terminateFault only controls logging; the result is 0 either way.
	        if (terminateFault)   {
	         	us_pyra.uLog.Log("X", "Could not attach to host in GetNewPort, shutting down: (Host=" + m_Host
	    			                                + " Port=" + iNewPort + ") " + e.getMessage());	                    	
	        }
	        iNewPort = 0;
	    }
	    finally
	    {
	    	// Runs on every exit, including early returns and unchecked exceptions.
	    	bBusy = false;
	    }

		us_pyra.uLog.Log("S", "i GetNewPort engin port nr: " + iNewPort);
	    return iNewPort;
	}
	
	
	/**
	 * Always opens a fresh socket to the second endpoint and never touches the shared socket or
	 * busy flag; receiveNewPort still parses by m_KeepConnected.
	 */
	private int GetNewPort2(boolean terminateFault)
	{
	    int iNewPort= 0;
	    Socket sSocket = null;

	    try 
	    {
	    	sSocket = new  Socket(m_Host2, m_Port2);
	    	sSocket.setSoTimeout(m_iSocketTimeout); //min tid att vänta
	    	DataInputStream InStream = new DataInputStream(sSocket.getInputStream());	
			DataOutputStream OutStream = new DataOutputStream(sSocket.getOutputStream());

			iNewPort = receiveNewPort(InStream, OutStream);
						
			// receiveNewPort returns 0 rather than throwing on read or parse errors, so these
			// closes are reached; the finally repeats the close and ignores its errors.
			InStream.close();
	    	sSocket.close();

			if (iNewPort == 0)   // skrivs bara ut om inget undantag kastas någonstans ovan 
				us_pyra.uLog.Log("S", "Multiengine: WTS returned a zero Port");
			
	    }
	    catch (IOException e)
	    {
	        if (terminateFault)   {
	        	us_pyra.uLog.Log("X", "Could not attach to host2 in GetNewPort, shutting down: (Host2=" + m_Host2
	    			                                + " Port2=" + iNewPort + ") " + e.getMessage());	                    	
	        }
	        iNewPort = 0;
	    }
	    finally
	    {
	    	try { if (sSocket != null) sSocket.close(); } catch (IOException c) {}
	    }

		us_pyra.uLog.Log("D", "engin port nr: " + iNewPort);
	    return iNewPort;
	}
	
	
	private boolean attachHost(boolean terminateFault)
	{
		// Without engine mode 1 the configured port is used directly; a configured 0 also fails.
		int iNewPort= m_Port;
	    try
	    {
	     	
	     	 if (m_Engine == 1)  //MultiEngine
		     {
		    	 iNewPort = GetNewPort(terminateFault);
		     }
		     if (iNewPort == 0) {
		    	 return false;
		     }
		     us_pyra.uLog.Log("S", "attachHost - skapar socket till portnr: "  + iNewPort);
	         // Only the port changes; the connection goes to the same host that served the port
	         // number.
	         m_Socket = new Socket(m_Host, iNewPort);	  
	         m_Socket.setSoTimeout(m_iSocketTimeout); //min tid att vänta

		     m_InStream = new DataInputStream(m_Socket.getInputStream());	
		     m_OutStream = new DataOutputStream(m_Socket.getOutputStream());

		     m_OutStream.flush();  // flushes the data for real port

			 return true;
		
	    }
	    catch (IOException e)
	    {
	        if (terminateFault)   {
	         	us_pyra.uLog.Log("X", "Could not attach to port within trycount, shutting down: (Host=" + m_Host
			                                + " Port=" + iNewPort + ") " + e.getMessage());
	                    	
	        }

	        return false;
	    }

	    catch (Exception f)   
	    {
	     	us_pyra.uLog.Log("X", "Other exception in attachHost: (Host=" + m_Host
		    			                                + " Port=" + iNewPort + ") " + f.getMessage());
	    	return false;
	    }
	}     


	/**
	 * Mirror of attachHost for the second endpoint; it writes the same m_Socket and streams, so
	 * attaching to either endpoint replaces the other's connection.
	 */
	private boolean attachHost2(boolean terminateFault)
	{
		int iNewPort= m_Port2;
	    try
	    {
	     	
	     	 if (m_Engine == 1)  //MultiEngine
		     {
		    	 iNewPort = GetNewPort2(terminateFault);
		     }
		     if (iNewPort == 0) {
		    	 return false;
		     }

	         m_Socket = new Socket(m_Host2, iNewPort);	  
	         m_Socket.setSoTimeout(m_iSocketTimeout); //min tid att vänta

		     m_InStream = new DataInputStream(m_Socket.getInputStream());	
		     m_OutStream = new DataOutputStream(m_Socket.getOutputStream());

		     m_OutStream.flush();  // flushes the data for real port

			 return true;
		
	    }
	    catch (IOException e)
	    {
	        if (terminateFault)   {
	         	us_pyra.uLog.Log("X", "Could not attach to port2 within trycount, shutting down: (Host2=" + m_Host2
			                                + " Port2=" + iNewPort + ") " + e.getMessage());
	                    	
	        }

	        return false;
	    }

	    catch (Exception f)   
	    {
	     	us_pyra.uLog.Log("X", "Other exception in attachHost2: (Host2=" + m_Host2
		    			                                + " Port2=" + iNewPort + ") " + f.getMessage());
	    	return false;
	    }
	}     

	
	/**
	 * Sends the ten-character command only in keep-connected mode, then reads up to 100 bytes and
	 * parses from the sixth character; otherwise it parses the whole first read. A closed stream,
	 * IOException or bad number gives 0.
	 */
	public int receiveNewPort(FilterInputStream InStream, FilterOutputStream OutStream) // reads in NewPort
	{
		  
		try
		{
			byte[] Stream = new byte[100];

			if (!m_KeepConnected)
			{
				int iLen = InStream.read(Stream, 0, Stream.length);
				if (iLen < 0) return 0;	// stängd utan portnr
				String sNewPort = new String(Stream, 0, iLen);
				return (Integer.parseInt(sNewPort)); 				// WTS läser in portnr
			}

			String sNewPort = "CMD:P     ";  //anropar NewPort
			
			OutStream.write(sNewPort.getBytes());
			
			int iLen = InStream.read(Stream, 0, Stream.length);
			if (iLen < 0) return 0;	// stängd utan portnr
			sNewPort = new String(Stream, 0, iLen);
			return (Integer.parseInt(sNewPort.substring(5))); 				// WTS läser in portnr
			
		}

	    catch (IOException f)
	    {
	        us_pyra.uLog.Log("X", "receiveNewPort: IOException " + f.getMessage() );	 
	        return 0;
	    }    		    

		catch (NumberFormatException n)
		{
			us_pyra.uLog.Log("X", "receiveNewPort: NumberFormatException <" + n.getMessage() + ">" );
			return 0;
			}

	}


	/**
	 * Closing the socket also closes m_InStream and m_OutStream; the shared socket is untouched.
	 * If close throws, the result is false and m_Socket keeps its reference.
	 */
	public boolean disconnectHost()
	{
		try  {
		    m_Socket.close();
		    m_Socket = null;
		 	return true;
	    }
	    catch (IOException e) {
	     	us_pyra.uLog.Log("X", "disconnectHost: IOException " + e.getMessage());
	    }

	    return false;
	}

   
	/**
	 * Closes the socket shared by every instance; the next keep-connected GetNewPort opens a new
	 * one. If close throws, the field is left set.
	 */
	public void closeDown()    // shuts the port
	{	
		try 
		{
		 	if (m_GlobalSocket != null) m_GlobalSocket.close();
		 	m_GlobalSocket = null;  
		}
  	
		catch (IOException e)
		{
		    us_pyra.uLog.Log("X", "closeDown: IOException " + e.getMessage());
		}

		
	}
}
