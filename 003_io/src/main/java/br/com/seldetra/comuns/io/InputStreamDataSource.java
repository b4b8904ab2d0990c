package br.com.seldetra.comuns.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 *
 * Utilizado para transformar um InputStream em um DataSource
 *
 */
public class InputStreamDataSource  implements DataSource {

	//conteudo do DataSource
	private InputStream in;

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
		// Returns the same instance on every call, never reset or reopened, so a second reader
		// continues where the first stopped.
		return this.in;
	}

	public String getName() {
		return null;
	}

	public OutputStream getOutputStream() throws IOException {
		// Read-only source: there is never an output stream.
		return null;
	}

}
