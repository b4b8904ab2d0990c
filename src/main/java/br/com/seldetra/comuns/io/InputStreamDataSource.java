package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

/**
 *
 * Utilizado para transformar um InputStream em um DataSource
 *
 */
public class InputStreamDataSource  implements DataSource {

	//conteudo do DataSource
	private InputStream in;

	//conteudo lido de in, para que cada leitor receba o conteudo completo
	private byte[] data;

	/**
	 * Construtor
	 *
	 * @param inputStream  conteudo que sera utilizado como DataSource.
	 */
	public InputStreamDataSource(InputStream inputStream) {
		this.in = inputStream;
	}

	public String getContentType() {
		if (in == null) {
			return null;
		}
		return "application/octet-stream";
	}

	/**
	 * Retorna o inputstream setado
	 *
	 * @return conteudo setado como inputstream
	 */
	public InputStream getInputStream() throws IOException {
		// Reads the content once and returns a new stream from the beginning on every call.
		if (this.in == null) {
			return null;
		}
		if (this.data == null) {
			try {
				this.data = IOUtils.toByteArray(this.in);
			} finally {
				this.in.close();
			}
		}
		return new ByteArrayInputStream(this.data);
	}

	public String getName() {
		return null;
	}

	public OutputStream getOutputStream() throws IOException {
		// Read-only source: there is never an output stream.
		return null;
	}

}
