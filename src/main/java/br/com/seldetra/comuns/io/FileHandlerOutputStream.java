package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Esta classe gerencia um OutputStream que é armazenado em memoria se o mesmo
 * não ultrapassar o limite de memoria definido.
 *
 * Se o tamanho do OutputStream ultrapassar o limite de memoria definida um
 * arquivo temporario é criado e o OutputStream é armazenado neste arquivo.
 *
 * Quando o fechamento for executado, seja através do metodo closeQuietly, ou pelo
 * finalize os arquivos temporarios criados serão excluidos do disco.
 *
 */
public class FileHandlerOutputStream extends DeferredFileOutputStream {

	private static Logger logger = Logger.getLogger(FileHandlerOutputStream.class.getName());

	/**
	 * Limite padrão que o conteudo pode ser armazenado em memoria: 100kb
	 */
	public static final int THRESHOLD = 100 * 1024;

	/**
	 * Prefixo padrão dos arquivos temporarios
	 */
	public static  final String PREFIXO = "bry-";

	/**
	 * Sufixo padrão dos arquivos temporarios
	 */
	public static final String SUFIXO = ".tmp";

	//sinaliza que o fechamento foi solicitado
	private boolean finalizacaoSinalizada;

	/**
	 * Construtor padrão usando as seguintes configurações:<ul>
	 * <li>Tamanho máximo em memoria: {@link #THRESHOLD}</li>
	 * <li>Prefixo utilizado no arquivo temporario: {@link #PREFIXO}</li>
	 * <li>Sufixo utilizado no arquivo temporario: {@link #SUFIXO}</li></ul>
	 *
	 * @throws IOException Se houver problema na criação do arquivo temporario.
	 */
	public FileHandlerOutputStream() throws IOException {
		// Uses the THRESHOLD constant, not the limit UteisIO reads from system properties.
		this(THRESHOLD, PREFIXO, SUFIXO);
	}

	/**
	 * Construtor com as seguintes configurações:<ul>
	 * <li>Tamanho máximo em memoria: {@link #THRESHOLD}</li>
	 * <li>Prefixo utilizado no arquivo temporario: parâmetro prefixo</li>
	 * <li>Sufixo utilizado no arquivo temporario: {@link #SUFIXO}</li></ul>
	 *
	 * @param prefixo Prefixo utilizado no arquivo temporario. Se o mesmo for nulo
	 * o valor padrão será setado.
	  * @throws IOException
	 */
	public FileHandlerOutputStream(String prefixo) throws IOException {
		this(THRESHOLD, prefixo, SUFIXO);
	}

	/**
	 * Construtor onde é necessário informar a configuração inicial
	 *
	 * @param threshold Tamanho máximo em byte para armazenamento do conteudo em
	 * memoria.
	 * @param prefixo Prefixo utilizado no arquivo temporario. Se o mesmo for nulo
	 * o valor padrão será setado.
	 * @param sufixo Sufixo utilizado no arquivo temporario.  Se o mesmo for nulo
	 * o valor padrão será setado.
	 * @throws IOException
	 */
	public FileHandlerOutputStream(int threshold, String prefixo, String sufixo) throws IOException {
		// Content stays in memory up to threshold bytes and goes to the file only once that is
		// exceeded, so the file may never exist on disk.
		super(threshold, UteisIO.getArquivoTemporario(prefixo, sufixo));
		if (getFile() != null) {
			getFile().deleteOnExit();
		}
	}

	/**
	 * Método que retorna o InputStream do conteudo do OutputStream do arquivo
	 * (independentememe de estar em memoria ou em disco).
	 *
	 * @return InputStream com o mesmo conteudo do OutputStream, retorno pode ser
	 * nulo caso o conteudo não esteja disponivel ou o arquivo não seja encontrado.
	 */
	public InputStream getInputStream() {
		InputStream retorno = null;
		//verificando se o conteudo esta em memoria
		if (isInMemory()) {
			byte[] data = getData();
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(getData());
				// The wrapper keeps a reference to this handler. The handler therefore cannot be
				// finalized, and its temporary file deleted, while the returned stream is still
				// reachable.
				retorno = new ResetFileInputStream(this, bais);
			}
		} else {
			//conteudo esta em arquivo
			if (getFile() != null) {
				try {
					FileInputStream fis = new FileInputStream(getFile());
					retorno = new ResetFileInputStream(this, fis);
				} catch (FileNotFoundException e) {
					//arquivo não encontrado: retorno permanece nulo
				}
			}
		}
		// Null when the memory buffer holds no data or the file cannot be opened.
		return retorno;
	}

	/**
	 * Fecha o OutputStream, apaga o arquivo temporario caso o OutputStream tenha
	 * armazenado em disco o seu conteudo. Caso um erro ocorra durante o fechamento
	 * o mesmo é registrado no log.
	 *
	 * Após o fechamento algumas informações do OutputStream sobre o seu conteudo
	 * podem não funcionar mais.
	 */
	public void closeQuietly() {
		// The flag is set before cleanup, so it stays true even if deletion fails.
		finalizacaoSinalizada = true;
		try {
			apagarArquivo();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Erro no fechamente silencioso!", t);
			t.printStackTrace();
		}
	}

	/**
	 * Processo que deleta o arquivo temporario criado, este metodo é utilizado no
	 * finalizer do metodo e deve ser executado quando nenhuma referencia do
	 * arquivo foi mais utilizada.
	 */
	@Override
	protected void finalize() {
		try {
			// Runs the same cleanup as closeQuietly once the handler is unreachable. That requires
			// every stream from getInputStream to be unreachable too.
			closeQuietly();
			super.finalize();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Erro na finalização!", t);
			t.printStackTrace();
		}
	}

	/**
	 * Método que apaga o arquivo do disco
	 *
	 */
	private void apagarArquivo() {
		boolean deletou = false;
		try {
			// Closing first releases the handle on the file, since deleting a file that is still
			// open can fail on some platforms.
			super.close();
			File arquivo = getFile();
			if (arquivo != null) {
				if (arquivo.exists()) {
					try {
						deletou = arquivo.delete();
					} catch (Exception e) {
						try {
							// If delete throws, the file is left to be removed when the JVM exits.
							arquivo.deleteOnExit();
						} catch (Exception e1) {
						}
					}
				} else {
					// A file that was never created, because the content stayed in memory, counts
					// as deleted.
					deletou = true;
				}
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Erro na finalização!", t);
			t.printStackTrace();
		}
		if (deletou) {
			logger.fine("Deletado: " + getFile().getPath());
		} else {
			logger.warning("Não foi possivel deletar o arquivo: " + getFile().getPath());
		}
	}

	/**
	 * @return the finalizacaoSinalizada
	 */
	public boolean isFinalizacaoSinalizada() {
		return finalizacaoSinalizada;
	}

}
