/*
 * Stand-in, not the Morena library: the checked exception of the scanner stand-ins (see Alimentador).
 */
package SK.gnome.morena;

public class MorenaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MorenaException(String mensagem) {
		super(mensagem);
	}
}
