/*
 * Turns the device's asynchronous image transfer into a blocking call. scanImage registers a new
 * helper as the listener and waits on that helper's lock until transferDone or transferFailed sets
 * the shared flag. A received file is then read as an image and deleted.
 */
package br.jus.tjap.ic.scan;

import eu.gnome.morena.Device;
import eu.gnome.morena.TransferListener;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Torna síncrona a transferência de imagem do dispositivo: inicia a transferência e espera até que
 * a imagem chegue (ou a transferência falhe).
 * 
 *
 */
public class SynchronousHelper implements TransferListener {

	private File arquivo;
	private String erro;
	private boolean concluido;

	public static BufferedImage scanImage(Device device) throws Exception {
		SynchronousHelper helper = new SynchronousHelper();
		device.startTransfer(helper);
		return helper.aguardaImagem();
	}

	private synchronized BufferedImage aguardaImagem() throws Exception {
		// A loop rather than a single wait, so a spurious wakeup before either callback cannot end
		// the wait early.
		while (!concluido) {
			wait();
		}
		if (arquivo == null) {
			throw new Exception("Falha na transferência da imagem: " + erro);
		}
		try {
			return ImageIO.read(arquivo);
		} finally {
			arquivo.delete();
		}
	}

	public synchronized void transferDone(File arquivo) {
		this.arquivo = arquivo;
		concluido = true;
		notifyAll();
	}

	public synchronized void transferFailed(int codigo, String mensagem) {
		this.erro = codigo + " - " + mensagem;
		concluido = true;
		notifyAll();
	}
}
