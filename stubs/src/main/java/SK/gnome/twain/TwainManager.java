/*
 * Stand-in, not the Morena/TWAIN library: the TWAIN source manager. It replaces the scanner
 * driver: the default source exists while the folder feeder is connected (see
 * SK.gnome.morena.Alimentador).
 */
package SK.gnome.twain;

import SK.gnome.morena.Alimentador;

public final class TwainManager {

	private TwainManager() {
	}

	/**
	 * Null when no scanner is connected.
	 */
	public static TwainSource getDefaultSource() {
		return Alimentador.conectado() ? new TwainSource() : null;
	}
}
