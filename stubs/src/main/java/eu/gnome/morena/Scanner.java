/*
 * Substituto, não a biblioteca Morena: um scanner de mesa alimentado pelo alimentador de pasta (ver
 * SK.gnome.morena.Alimentador). O modo é o número de bits por pixel (1 preto e branco, 8 cinza, 24 cor), a
 * resolução é em pontos por polegada e o quadro (em pixels) recorta a página digitalizada. Uma
 * transferência grava a página num arquivo PNG temporário.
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
