/*
 * Substituto, não a biblioteca Morena: a exceção verificada dos substitutos do scanner (ver Alimentador).
 */
package SK.gnome.morena;

public class MorenaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MorenaException(String mensagem) {
		super(mensagem);
	}
}
