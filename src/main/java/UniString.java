// Mallens text under läsning. mark/reset per sektionsnivå: en <RECORD>-kropp läses om för varje post.

public class UniString
{
	private StringBuffer m_sb;
	private int m_iPos = 0;
	private int[] m_iMark = new int[20];

	public UniString(int iCapacity) {
		m_sb = new StringBuffer(iCapacity);
	}

	public void append(String s) {
		m_sb.append(s);
	}

	public int read() {
		return m_iPos < m_sb.length() ? m_sb.charAt(m_iPos++) : -1;
	}

	public void unread() {
		if (m_iPos > 0) m_iPos--;
	}

	public void mark(int level) {
		m_iMark[level] = m_iPos;
	}

	public void reset(int level) {
		m_iPos = m_iMark[level];
	}
}
