/*
 * Substituto, não a biblioteca Morena: recebe o fim de uma transferência do dispositivo (ver Device).
 */
package eu.gnome.morena;

import java.io.File;

public interface TransferListener {

	/** A imagem chegou neste arquivo. */
	void transferDone(File arquivo);

	void transferFailed(int codigo, String mensagem);
}
