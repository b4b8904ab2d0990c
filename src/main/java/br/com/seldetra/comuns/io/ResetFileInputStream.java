package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Esta classe é um InputStream que pode ser reposicionado no inicio do
 * conteudo através do metodo reset.
 *
 */
public class ResetFileInputStream extends FilterInputStream {

	/**
	 * Referencia do objeto que gerencia os streams, deve ser utilizado como
	 * sinalizador que nenhuma referencia do arquivo foi mais utilizado.
	 */
	private FileHandlerOutputStream fileHandlerOutputStream;

	/**
	 * Construtor para o arquivo informado
	 *
	 * @param file arquivo que serive como base ao InputStream
	 * @throws FileNotFoundException Se não encontrar o arquivo informado
	 */
	public ResetFileInputStream(File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}

	/**
	 * Construtor do InputStream
	 *
	 * @param in InputStream que representa o conteudo
	 */
	public ResetFileInputStream(FileInputStream in) {
		super(in);
	}

	/**
	 * Construtor do InputStream
	 * @param in InputStream que representa o conteudo
	 */
	public ResetFileInputStream(ByteArrayInputStream in) {
		super(in);
	}

	/**
	 *
	 * Construtor protegido utilizado pelo FileHandlerOutputStream, mantendo a
	 * referencia do mesmo.
	 *
	 * @param fileHandlerOutputStream referencia utilizada para controle de fechamento
	 * do arquivo.
	 * @param is InputStream do conteudo.
	 */
	protected ResetFileInputStream(FileHandlerOutputStream fileHandlerOutputStream, InputStream is) {
		super(is);
		// The check follows super(is) because the superclass call must come first; a null handler
		// is rejected.
		if (fileHandlerOutputStream == null) {
			throw new NullPointerException("FileHandlerOutputStream não pode ser nulo!");
		}
		this.fileHandlerOutputStream = fileHandlerOutputStream;
	}

	@Override
	protected void finalize() throws Throwable {
		fileHandlerOutputStream = null;
		super.finalize();
	}

	/**
	 * indica se o metodo reset é suportado
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * "Reseta" o InputStream para a posição inicial
	 */
	@Override
	public synchronized void reset() throws IOException {
		// Reset ignores any mark. A file is always rewound to its first byte, and a closed channel
		// leaves the position untouched without an error.
		if (in instanceof FileInputStream) {
			FileInputStream fis = (FileInputStream) in;
			if (fis.getChannel().isOpen()) {
				fis.getChannel().position(0);
			}
		} else {
			// Other streams go back to their own mark, which for a ByteArrayInputStream is the
			// start unless mark was called.
			in.reset();
		}
	}

	/**
	 * return the fileHandlerOutputStream
	 */
	public FileHandlerOutputStream getFileHandlerOutputStream() {
		return fileHandlerOutputStream;
	}

	public boolean isAberto() {
		if (in != null) {
			if (in instanceof FileInputStream) {
				FileInputStream fis = (FileInputStream) in;
				if (fis.getChannel() != null) {
					return fis.getChannel().isOpen();
				}
			} else  {
				// A ByteArrayInputStream has no closed state, so it always counts as open; any
				// other type counts as closed.
				return in instanceof ByteArrayInputStream; 
			}
		}
		return false;
	}

}
