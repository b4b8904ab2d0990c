/*
 * Stand-in, not the Morena/TWAIN library: the paper feeder behind the scanner stand-ins
 * (SK.gnome.twain.TwainSource, SK.gnome.morena.MorenaImage, eu.gnome.morena.Scanner). It replaces the
 * scanner hardware and its driver. The pages are the image files (any format ImageIO reads) of the
 * folder named by the setting "scanner.dir", taken in name order, one per scan; the scanner is
 * connected while that folder exists, and the feeder is empty once every page was taken.
 */
package SK.gnome.morena;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class Alimentador {

	/** Setting (system property) with the folder of the pages. */
	public static final String PASTA = "scanner.dir";

	private static File pastaAtual;
	private static int proxima;

	private Alimentador() {
	}

	public static boolean conectado() {
		File pasta = pasta();
		return pasta != null && pasta.isDirectory();
	}

	private static File pasta() {
		String valor = System.getProperty(PASTA);
		return valor == null || valor.trim().isEmpty() ? null : new File(valor);
	}

	/**
	 * Scans the next page: the file is taken as an A4 sheet (landscape when wider than tall) and
	 * sampled at dpi, in black and white (bits 1), gray (up to 8) or color.
	 */
	public static synchronized BufferedImage proximaPagina(double dpi, int bits) throws MorenaException {
		File pasta = pasta();
		if (pasta == null || !pasta.isDirectory()) {
			throw new MorenaException("Scanner not connected: no folder in setting " + PASTA);
		}
		if (!pasta.equals(pastaAtual)) {
			pastaAtual = pasta;
			proxima = 0;
		}
		File[] arquivos = pasta.listFiles(File::isFile);
		Arrays.sort(arquivos);
		while (proxima < arquivos.length) {
			File arquivo = arquivos[proxima++];
			try {
				BufferedImage folha = ImageIO.read(arquivo);
				if (folha != null) {
					return digitaliza(folha, dpi, bits);
				}
			} catch (IOException e) {
				throw new MorenaException("Cannot read page " + arquivo + ": " + e.getMessage());
			}
		}
		throw new MorenaException("Feeder empty: no more pages in " + pasta);
	}

	private static BufferedImage digitaliza(BufferedImage folha, double dpi, int bits) {
		boolean paisagem = folha.getWidth() > folha.getHeight();
		int largura = (int) Math.round((paisagem ? 29.7 : 21.0) / 2.54 * dpi);
		int altura = (int) Math.round((paisagem ? 21.0 : 29.7) / 2.54 * dpi);
		int tipo = bits <= 1 ? BufferedImage.TYPE_BYTE_BINARY
				: bits <= 8 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		BufferedImage pagina = new BufferedImage(largura, altura, tipo);
		Graphics2D g = pagina.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(folha, 0, 0, largura, altura, Color.WHITE, null);
		g.dispose();
		return pagina;
	}
}
