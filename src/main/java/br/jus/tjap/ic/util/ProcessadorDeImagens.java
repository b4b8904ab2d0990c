package br.jus.tjap.ic.util;

import java.awt.image.BufferedImage;

import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;

/**
 * Redimensionamento das imagens scaneadas.
 * 
 *
 */
public class ProcessadorDeImagens {

	/**
	 * Miniatura com a largura informada, mantendo a proporção da imagem.
	 */
	public static BufferedImage geraThumbnail(BufferedImage imagem, int largura, int altura) {
		return Scalr.resize(imagem, Method.QUALITY, Mode.FIT_TO_WIDTH, largura, altura);
	}

	/**
	 * Imagem com exatamente a largura e a altura informadas, sem manter a proporção.
	 */
	public static BufferedImage redimensionar(BufferedImage imagem, int largura, int altura) {
		return Scalr.resize(imagem, Method.QUALITY, Mode.FIT_EXACT, largura, altura);
	}
}
