/*
 * Substituto, não a biblioteca Morena/TWAIN: o gerenciador de fontes TWAIN. Substitui o driver do
 * scanner: a fonte padrão existe enquanto o alimentador de pasta estiver conectado (ver
 * SK.gnome.morena.Alimentador).
 */
package SK.gnome.twain;

import SK.gnome.morena.Alimentador;

public final class TwainManager {

	private TwainManager() {
	}

	/**
	 * Nulo quando nenhum scanner está conectado.
	 */
	public static TwainSource getDefaultSource() {
		return Alimentador.conectado() ? new TwainSource() : null;
	}
}
