import java.util.Vector;

// Paketet av parametrar (namn=värde) som skickas till WTSE.
// Paketets kropp: typen som en siffra, sedan en parameter per rad.

public class UnikumData
{
	public static int nCounter = 0;

	protected Vector m_vNames = new Vector();
	protected Vector m_vValues = new Vector();

	public void setInit(int iSize) {
		m_vNames = new Vector(iSize > 0 ? iSize : 10);
		m_vValues = new Vector(iSize > 0 ? iSize : 10);
	}

	public void addPar(String name, String value) {
		m_vNames.addElement(name);
		m_vValues.addElement(value == null ? "" : value);
	}

	// Lägger till parametern om inget med samma namn finns
	public void addParNoDupl(String name, String value) {
		if (indexOf(name, 0) < 0) addPar(name, value);
	}

	// Sätter värdet på parametern med namnet, eller lägger till den
	public void setParNoDupl(String name, String value) {
		int ix = indexOf(name, 0);
		if (ix < 0) addPar(name, value);
		else m_vValues.setElementAt(value == null ? "" : value, ix);
	}

	// Lägger till om inte samma namn och värde finns från position ix
	public void addParNoDuplDataFromIx(String name, String value, int ix) {
		for (int i = indexOf(name, ix); i >= 0; i = indexOf(name, i + 1)) {
			if (m_vValues.elementAt(i).equals(value)) return;
		}
		addPar(name, value);
	}

	public int getParCount() {
		return m_vNames.size();
	}

	public String find(String name) {
		int ix = indexOf(name, 0);
		return ix < 0 ? "" : (String)m_vValues.elementAt(ix);
	}

	protected int indexOf(String name, int from) {
		for (int i = Math.max(from, 0); i < m_vNames.size(); i++) {
			if (m_vNames.elementAt(i).equals(name)) return i;
		}
		return -1;
	}

	public String buildPacket(int type) {
		StringBuffer sb = new StringBuffer(String.valueOf(type)).append("\n");
		for (int i = 0; i < m_vNames.size(); i++) {
			sb.append(m_vNames.elementAt(i)).append("=").append(m_vValues.elementAt(i)).append("\n");
		}
		return sb.toString();
	}
}
