// Kryptering av paketen som skickas med kontrolltecknet 0x02.
// Ett tecken blir ett tecken inom 0..255, så ramens längd räknas före krypteringen.

public class UniCrypt
{
	public String encrypt(String key, String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			sb.append((char)((text.charAt(i) + key.charAt(i % key.length())) & 0xFF));
		}
		return sb.toString();
	}

	public String decrypt(String key, String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			sb.append((char)((text.charAt(i) - key.charAt(i % key.length())) & 0xFF));
		}
		return sb.toString();
	}

	// Ett lösenord duger om det finns och inte är detsamma som namnet
	public boolean passwordOK(String name, String pass) {
		return pass != null && pass.length() > 0 && !pass.equals(name);
	}
}
