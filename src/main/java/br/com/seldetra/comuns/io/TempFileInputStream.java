package br.com.seldetra.comuns.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Esta classe é um FileInputStream que no seu fechamento (metodo close) apaga
 * o arquivo que esta sendo utilizado como base. Este comportamento é utilizado
 * para evitar que arquivos temporarios tenham que ser tratados pela aplicação
 * que esta utilizando os mesmos.
 */
public class TempFileInputStream extends ResetFileInputStream {
	
	private static Logger logger = Logger.getLogger(TempFileInputStream.class.getName());

	//Handler para poder excluir o arquivo quando necessário
	protected File fileObj;

	/**
	 * Construtor para o arquivo informado
	 *
	 * @param file arquivo que serive como base ao FileInputStream
	 * @throws FileNotFoundException Se não encontrar o arquivo informado
	 */
	public TempFileInputStream(File file) throws FileNotFoundException {
		super(file);
		fileObj = file;
		try {
			// This is registered after the file was opened, so a missing file throws before
			// anything is registered. The file is removed at JVM exit even if close is never
			// called.
			fileObj.deleteOnExit();
		}
		catch (SecurityException e) {
			logger.warning("Erro ao marcar arquivo temporário para deleção: sem permissão. Exceção: "+e.getMessage());
		}
	}

	/**
	 * Implementação do metodo close, fecha o stream e apaga o arquivo do disco.
	 *
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		// The stream is closed first so its handle is released before the delete.
		super.close();
		apagarArquivo();
	}

	/**
	 * Método que apaga o arquivo do disco
	 *
	 */
	private void apagarArquivo() {
		try {
			if (fileObj != null) {
				try {
					fileObj.delete();
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
		}
	}
}
