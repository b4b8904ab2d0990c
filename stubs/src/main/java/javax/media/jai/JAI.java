/*
 * Stand-in, not Java Advanced Imaging (served by no registry): the one operation the program uses,
 * create("encode", image, stream, format), which writes the image to the stream in that format
 * (for example "TIFF") through the JDK's ImageIO writers. The stream is left open.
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
			throw new IllegalArgumentException("Unsupported operation: " + operacao);
		}
		try {
			if (!ImageIO.write((RenderedImage) fonte, formato.toString(), (OutputStream) destino)) {
				throw new IllegalArgumentException("No writer for format " + formato);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new RenderedOp();
	}
}
