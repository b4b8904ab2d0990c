/*
 * Substituto, não a biblioteca Morena: encerra a sessão do scanner. O alimentador de pasta (Alimentador)
 * não mantém driver, então não há nada a liberar.
 */
package SK.gnome.morena;

public final class Morena {

	private Morena() {
	}

	public static void close() {
	}
}
