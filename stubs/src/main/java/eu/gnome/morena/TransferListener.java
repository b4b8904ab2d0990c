/*
 * Stand-in, not the Morena library: receives the end of a device transfer (see Device).
 */
package eu.gnome.morena;

import java.io.File;

public interface TransferListener {

	/** The image arrived in this file. */
	void transferDone(File arquivo);

	void transferFailed(int codigo, String mensagem);
}
