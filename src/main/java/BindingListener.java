import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

// Ligger i sessionen under "se.unikum.listener". iLogIn anger inloggningsstatus (0 = ej inloggad).
// När sessionen upphör tas den bort ur sessionsregistret och WTSE får ett logout-paket.

public class BindingListener implements HttpSessionBindingListener
{
	public int iLogIn;
	private us_pyra m_us;

	public BindingListener(us_pyra us, int iMode, int iFlags) {
		m_us = us;
		iLogIn = iMode;
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		m_us.sessionReg.removeSession(event.getSession().getId());
		m_us.AutomaticLogout(event.getSession());
	}
}
