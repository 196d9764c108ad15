// Tecken som hör till ett fältnamn efter '$'

public class UniDnr
{
	public static boolean CharOK(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}
}
