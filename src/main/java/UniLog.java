/*
 * Appends timestamped lines to dir/name.log; Open must run first, and lines logged before Open,
 * after Close or with logging 0 are dropped.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// Loggen: dir/name.log, en rad per meddelande med datum och tid.
// Nivåer: X fel, S sockettrafik, D debug. loglevel anger hur långt ner som skrivs.

public class UniLog
{
	/**
	 * A level's position here is its rank; with level "S" messages of X and S are written, D is
	 * not.
	 */
	private static final String LEVELS = "XSD";

	private String m_sDir;
	private String m_sName;
	private int m_iLogging;
	private int m_iLevel;
	private PrintWriter m_out = null;
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	public UniLog(String sDir, String sName, int iLogging, String sLevel) {
		m_sDir = sDir;
		m_sName = sName;
		m_iLogging = iLogging;
		// An unknown level gives -1, so Log with a level then writes nothing.
		m_iLevel = LEVELS.indexOf(sLevel == null ? "X" : sLevel.toUpperCase());
	}

	public synchronized void Open() {
		if (m_iLogging == 0) return;
		try {
			new File(m_sDir).mkdirs();
			// Opened in append mode, so earlier lines survive a reopen.
			m_out = new PrintWriter(new FileWriter(new StringBuffer(m_sDir).append(us_pyra.m_fileSep).append(m_sName).append(".log").toString(), true));
		} catch (IOException e) {
			System.err.println("UniLog.Open: " + e.getMessage());
		}
	}

	public synchronized void Close() {
		if (m_out != null) m_out.close();
		m_out = null;
	}

	public void Log(String sLevel, String sText) {
		int ix = LEVELS.indexOf(sLevel);
		if (ix >= 0 && ix <= m_iLevel) Log(new StringBuffer(sLevel).append(" ").append(sText).toString());
	}

	/**
	 * Synchronized because the writer and the date format are shared; each line is flushed at
	 * once.
	 */
	public synchronized void Log(String sText) {
		if (m_out == null) return;
		m_out.println(new StringBuffer(m_dateFormat.format(new Date())).append(" ").append(sText).toString());
		m_out.flush();
	}
}
