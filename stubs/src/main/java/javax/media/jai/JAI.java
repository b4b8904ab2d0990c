/*
 * Substituto, não o Java Advanced Imaging (que nenhum registro oferece): a única operação que o programa
 * usa, create("encode", imagem, stream, formato), que grava a imagem no stream nesse formato (por exemplo
 * "TIFF") pelos writers de ImageIO do JDK. O stream fica aberto.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	public static RenderedOp create(String operacao, Object fonte, Object destino, Object formato) {
		if (!"encode".equalsIgnoreCase(operacao)) {
			throw new IllegalArgumentException("Operação não suportada: " + operacao);
		}
		try {
			if (!ImageIO.write((RenderedImage) fonte, formato.toString(), (OutputStream) destino)) {
				throw new IllegalArgumentException("Nenhum writer para o formato " + formato);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new RenderedOp();
	}
}
