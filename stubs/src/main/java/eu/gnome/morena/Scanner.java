/*
 * Stand-in, not the Morena library: a flatbed scanner fed from the folder feeder (see
 * SK.gnome.morena.Alimentador). Mode is the bits per pixel (1 black and white, 8 gray, 24 color),
 * resolution is in dots per inch and the frame (in pixels) crops the scanned page. A transfer writes
 * the page to a temporary PNG file.
 */
package eu.gnome.morena;

import SK.gnome.morena.Alimentador;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Scanner implements Device {

	private int modo = 24;
	private int resolucao = 100;
	private Rectangle quadro;

	public void setMode(int modo) {
		this.modo = modo;
	}

	public void setResolution(int resolucao) {
		this.resolucao = resolucao;
	}

	public void setFrame(int x, int y, int largura, int altura) {
		quadro = new Rectangle(x, y, largura, altura);
	}

	public void startTransfer(final TransferListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					BufferedImage pagina = Alimentador.proximaPagina(resolucao, modo);
					if (quadro != null) {
						Rectangle r = quadro.intersection(new Rectangle(pagina.getWidth(), pagina.getHeight()));
						pagina = pagina.getSubimage(r.x, r.y, r.width, r.height);
					}
					File arquivo = File.createTempFile("scanner", ".png");
					ImageIO.write(pagina, "png", arquivo);
					listener.transferDone(arquivo);
				} catch (Exception e) {
					listener.transferFailed(-1, e.getMessage());
				}
			}
		}, "scanner").start();
	}
}
