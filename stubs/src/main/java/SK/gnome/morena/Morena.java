/*
 * Stand-in, not the Morena library: closing the scanner session. The folder feeder (Alimentador)
 * holds no driver, so there is nothing to release.
 */
package SK.gnome.morena;

public final class Morena {

	private Morena() {
	}

	public static void close() {
	}
}
