/*
 * Substituto, não a biblioteca Morena/TWAIN: o alimentador de papel por trás dos substitutos do scanner
 * (SK.gnome.twain.TwainSource, SK.gnome.morena.MorenaImage, eu.gnome.morena.Scanner). Substitui o hardware
 * do scanner e o seu driver. As páginas são os arquivos de imagem (qualquer formato que o ImageIO lê) da
 * pasta indicada pela configuração "scanner.dir", tomados em ordem de nome, um por digitalização; o scanner
 * está conectado enquanto essa pasta existir, e o alimentador fica vazio quando todas as páginas foram tomadas.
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

	/** Configuração (propriedade do sistema) com a pasta das páginas. */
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
	 * Digitaliza a próxima página: o arquivo é tomado como uma folha A4 (paisagem quando mais largo que
	 * alto) e amostrado em dpi, em preto e branco (bits 1), cinza (até 8) ou cor.
	 */
	public static synchronized BufferedImage proximaPagina(double dpi, int bits) throws MorenaException {
		File pasta = pasta();
		if (pasta == null || !pasta.isDirectory()) {
			throw new MorenaException("Scanner não conectado: nenhuma pasta na configuração " + PASTA);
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
				throw new MorenaException("Não foi possível ler a página " + arquivo + ": " + e.getMessage());
			}
		}
		throw new MorenaException("Alimentador vazio: não há mais páginas em " + pasta);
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
