/*
 * Substituto, não a biblioteca Morena: uma imagem obtida de uma fonte TWAIN. Substitui a transferência do
 * scanner: o construtor toma a próxima página do alimentador de pasta (Alimentador) na resolução e no tipo
 * de pixel da fonte, e a imagem é então produzida de forma síncrona para qualquer ImageConsumer
 * (Toolkit.createImage).
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

public class MorenaImage implements ImageProducer {

	private final int largura;
	private final int altura;
	private final int bits;
	private final MemoryImageSource produtor;

	public MorenaImage(TwainSource source) throws MorenaException {
		// Tipos de pixel TWAIN: 0 preto e branco, 1 cinza, os demais cor.
		bits = source.getPixelType() == 0 ? 1 : source.getPixelType() == 1 ? 8 : 24;
		BufferedImage pagina = Alimentador.proximaPagina(source.getResolution(), bits);
		largura = pagina.getWidth();
		altura = pagina.getHeight();
		int[] pixels = pagina.getRGB(0, 0, largura, altura, null, 0, largura);
		produtor = new MemoryImageSource(largura, altura, ColorModel.getRGBdefault(), pixels, 0, largura);
	}

	public int getWidth() {
		return largura;
	}

	public int getHeight() {
		return altura;
	}

	public int getPixelSize() {
		return bits;
	}

	public void addConsumer(ImageConsumer ic) {
		produtor.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return produtor.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		produtor.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		produtor.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		produtor.requestTopDownLeftRightResend(ic);
	}
}
