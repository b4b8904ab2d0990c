package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Classe com diversas utilitarios de Input e Output.
 *
 */
public class UteisIO {

	private static Logger logger = Logger.getLogger(UteisIO.class.getName());

	//lendo propriedade que identifica o diretorio temporário do usuario
	private static final String JAVA_IO_TMPDIR =  "java.io.tmpdir";

	//variavel para padronizar acesso as barras do sistema de arquivo
	public static String BARRA_SO = System.getProperty("file.separator");

	//unico diretorio que será criado para criação de arquivos temporários
	private static String DIRETORIO_BRY = "bry_temp"+BARRA_SO;

	//Limite padrão que o conteudo pode ser armazenado em memoria: 100kb
	private static final int LIMITE = 100 * 1024;

	//Prefixo padrão dos arquivos temporarios
	public static final String PREFIXO = "bry-";

	//Sufixo padrão dos arquivos temporarios
	public static final String EXTENSAO = ".tmp";

	//Limite para a quantidade de memoria utilizada pelo arquivo, acima deste limite é criado um arquivo temporario
	private static int limite = LIMITE;

	//Prefixo utilizado no nome do arquiv
	private static String prefixo = PREFIXO;

	//Extensao do arquivo temporario
	private static String extensao = EXTENSAO;

	//Objeto utilizado para gerar números randomicos
	private static Random random;

	static {
		// Verificando valores dos variavies de ambiente
		String limiteLido = System.getProperty("br.com.seldetra.io.limite");
		if (limiteLido != null && !limiteLido.equals("")) {
			// A value that is not an integer throws NumberFormatException here. That fails class
			// initialization and makes UteisIO unusable.
			limite = Integer.valueOf(limiteLido);
		}

		String prefixoLido = System.getProperty("br.com.seldetra.io.prefixo");
		if (prefixoLido != null && !prefixoLido.equals("")) {
			prefixo = prefixoLido;
		}

		String extensaoLida = System.getProperty("br.com.seldetra.io.extensao");
		if (extensaoLida != null && !extensaoLida.equals("")) {
			extensao = extensaoLida;
		}

		// Criando o gerador de randomicos
		random = new Random();

		//criando diretorio de temporarios
		try {
			// Runs once at class load. If this throws, DIRETORIO_BRY becomes "", so later paths use
			// the system temporary directory itself.
			File diretorioTemporario = new File(getDiretorioTemporario());
			diretorioTemporario.mkdirs();
			diretorioTemporario = null;
		} catch (Throwable t) {
			DIRETORIO_BRY = "";
			logger.log(Level.WARNING, "Erro ao criar diretorio temporario, tentando padrão do sistema!", t);
		}
	}

	/**
	 * Método que transforma um InputStream sem suporte ao metodo reset, para um
	 * InputStream com suporte ao metodo reset.
	 *
	 * Este método verifica se o InputStream é do tipo ByteArrayInputStream e o
	 * tamanho do mesmo, se o mesmo é menor ou igual ao limite ele é retornado. As
	 * versões do ByteArrayInputStream suportam o método reset, somente ultrapassar
	 * o armazenamento em memoria (padrão 100k)  faz com que comece a utilizar o disco.
	 *
	 * Se o mesmo suportar o metodo reset ele é retornado e não é necessário mais
	 * processamento, caso o mesmo não dê suporte ao mesmo é criado o FileHandlerOutputStream
	 * e copiado todo o conteudo para o mesmo através da classe IOUtils. Para retornar
	 * o  InputStream reinicializado o metodo getInputStream do FileHandlerOutputStream
	 * é utilizado.
	 *
	 * @param inputStream InputStream para ser convertido.
	 * @return InputStream resultante
	 */
	public static InputStream getInputStreamReinicializavel(InputStream inputStream) {
		if (inputStream == null) {
			return inputStream;
		}
		//verificando se o mesmo é menor que o limite
		if (inputStream instanceof ByteArrayInputStream) {
			ByteArrayInputStream bais = (ByteArrayInputStream) inputStream;
			// Compared with the fixed LIMITE, not the configurable limite. A larger
			// ByteArrayInputStream also returns at the markSupported check below, so every one
			// comes back unchanged.
			if (bais.available() <= LIMITE) {
				return bais;
			}
		}

		if (inputStream.markSupported()) {
			return inputStream;
		}

		if (inputStream instanceof FileInputStream) {
			// Wraps without copying. Reset then seeks to byte 0 of the file, even if the caller
			// had read part of it before this call.
			return new ResetFileInputStream((FileInputStream) inputStream);
		}

		try {
			FileHandlerOutputStream fileHandler = new FileHandlerOutputStream(limite, prefixo, extensao);
			// Copies the whole stream: up to limite bytes stay in memory, and the rest spills to a
			// temporary file. The source is not closed here.
			IOUtils.copyLarge(inputStream, fileHandler);
			// The handler is not closed here. It lives as long as the returned stream, and its
			// finalizer deletes the file afterwards.
			return fileHandler.getInputStream();
		} catch (IOException e) {
			// On a copy error the failure is reported to the caller, as the source may be partly read.
			throw new IllegalStateException("Erro ao copiar o conteudo do InputStream", e);
		}
	}

	/**
	 * Cria um FileHandlerOutputStream e copia o conteudo informado
	 *
	 * @param conteudo conteudo que será armazenado no arquivo
	 * @return FileHandlerOutputStream com o conteudo informado, ou nulo caso o
	 * conteudo não seja informado.
	 * @throws IOException Se houver erro na cópia do conteudo
	 */
	public static FileHandlerOutputStream getFileHandlerOutputStream(byte[] conteudo) throws IOException {
		return getFileHandlerOutputStream(prefixo, conteudo);
	}

	/**
	 * Cria um FileHandlerOutputStream e copia o conteudo informado
	 *
	 * @param prefixo Prefixo a ser "plotado" no nome do arquivo
	 * @param conteudo conteudo que será armazenado no arquivo
	 * @return FileHandlerOutputStream com o conteudo informado, ou nulo caso o
	 * conteudo não seja informado.
	 * @throws IOException Se houver erro na cópia do conteudo
	 */
	public static FileHandlerOutputStream getFileHandlerOutputStream(String prefixo, byte[] conteudo) throws IOException {
		ByteArrayInputStream bais = null;
		if (conteudo != null) {
			// Null content leads to a null handler, not an empty one.
			bais = new ByteArrayInputStream(conteudo);
		}
		return getFileHandlerOutputStream(prefixo, bais);
	}

	/**
	 * Cria um FileHandlerOutputStream e copia o conteudo do InputStream
	 *
	 * @param inputStream InputStream que auxilia na construção do FileHandlerOutputStream
	 * @return FileHandlerOutputStream com o conteudo informado, ou nulo caso o
	 * inputStream não seja informado.
	 * @throws IOException Se houver erro na cópia do conteudo
	 */
	public static FileHandlerOutputStream getFileHandlerOutputStream(InputStream inputStream) throws IOException {
		return getFileHandlerOutputStream(prefixo, inputStream);
	}

	/**
	 * Cria um FileHandlerOutputStream e copia o conteudo do InputStream
	 *
	 * @param prefixo Prefixo a ser "plotado" no nome do arquivo
	 * @param inputStream InputStream que auxilia na construção do FileHandlerOutputStream
	 * @return FileHandlerOutputStream com o conteudo informado, ou nulo caso o
	 * inputStream não seja informado.
	 * @throws IOException Se houver erro na cópia do conteudo
	 */
	public static FileHandlerOutputStream getFileHandlerOutputStream(String prefixo, InputStream inputStream) throws IOException {
		FileHandlerOutputStream fileHandler = null;
		if (inputStream != null) {
			fileHandler = new FileHandlerOutputStream(limite, prefixo, extensao);
			IOUtils.copyLarge(inputStream, fileHandler);
			// The source is closed only after a successful copy. If copying throws, it stays open
			// and the exception propagates.
			IOUtils.closeQuietly(inputStream);
		}
		return fileHandler;
	}

	/**
	 * Indica se o InputStream informado esta aberto (sem ser fechado, seja em memoria,
	 * em arquivo temporario ou por ser do tipo FileInputStream).
	 *
	 * Se o InputSream não é do tipo conhecido (ResetFileInputStream, FileInputStream), mas
	 * é um ByteArrayInputStream, pois os mesmos não possuem um atributo de sinalização
	 * de InputStream fechado, retornando informando falso caso o mesmo não seja.
	 *
	 * @param is InputStream que sera examinado
	 * @return
	 * <li>True caso o InputStream esteja aberto,
	 * <li>False caso o InputStream não seja ResetFileInputStream ou FileInputStream ou esteja fechado
	 */
	public static boolean isAberto(InputStream is) {
		if (is != null) {
			if (is instanceof ResetFileInputStream) {
				ResetFileInputStream resetFileInputStream = (ResetFileInputStream) is;
				return resetFileInputStream.isAberto();
			} else {
				if (is instanceof FileInputStream) {
					FileInputStream fis = (FileInputStream) is;
					if (fis.getChannel() != null) {
						return fis.getChannel().isOpen();
					}
				} else {
					// Any ByteArrayInputStream counts as open; other unknown types count as
					// closed.
					return is instanceof ByteArrayInputStream;
				}
			}
		}
		return false;
	}

	/**
	 * Retorna diretorio que sera guardado o arquivo temporario.
	 *
	 * Caso a propriedade java.io.tmpdir exista a mesma que define
	 * o caminho do diretorio temporário. Caso a mesmo não exista é
	 * utilizado o padrão do sistema através do metodo:
	 * <br><br>File.createTempFile("baseio",".xyz").getPath()
	 *
	 * @return String com o diretorio temporário
	 * @throws IOException
	 */
	public static String getDiretorioTemporario() throws IOException {
		//a propriedade java.io.tmpdir faz parte das especificações da JVM então sempre terá um valor
		String tmpPath = System.getProperty(JAVA_IO_TMPDIR);

		//Esta variavel é comum em Windows
		if (tmpPath == null) {
			// Environment variables are consulted only if the property is absent.
			tmpPath = System.getenv("tmp");
		}

		//variavel alternativa "temp"
		if (tmpPath == null) {
			tmpPath = System.getenv("temp");
		}

		//não existe nenhum padrão "confiável" cria arquivo temporario e busca o seu diretorio
		if (tmpPath == null) {
			File tmpLog = File.createTempFile("baseio", ".xyz");
			// Keeps the directory part of the probe file's path, e.g. "/var/tmp/baseio123.xyz"
			// becomes "/var/tmp".
			tmpPath = tmpLog.getPath().substring(0, tmpLog.getPath().lastIndexOf(BARRA_SO));
			tmpLog.delete();
		}

		// With java.io.tmpdir "/tmp" and "/" as separator this gives "/tmp/bry_temp/".
		return tmpPath + BARRA_SO + DIRETORIO_BRY;
	}

	/**
	 * Método que retorna o File que referencia o arquivo temporário a ser utilizado.
	 * @param prefixo Prefixo utilizado no nome do arquivo temporário. O mesmo deve
	 * ser informado, caso seja nulo ou esteja em branco o valor definido no atributo
	 * prefixo.
	 * @param extensao Extensão a ser utilizado no arquivo temporário. O mesmo deve
	 * ser informado, caso seja nulo ou esteja em branco o valor definido no atributo
	 * extensao.
	 * @return File (arquivo temporário) que referência o caminho.
	 * @throws IOException
	 */
	public static File getArquivoTemporario(String prefixo, String extensao) throws IOException {
		File file = null;

		// Only a path is computed; nothing is created on disk.
		file = getArquivoTemporarioRandomico(prefixo, extensao);

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
					// Checked only when a SecurityManager is installed; a denied write becomes an
					// unchecked SecurityException.
					sm.checkWrite(file.getPath());
			} catch (AccessControlException e) {
					throw new SecurityException("Não é possivel criar o arquivo temporário!", e);
			}
		}

		//deletando o arquivo caso o processo seja interrompido
		file.deleteOnExit();

		return file;
	}

	//Gera o File com nome aleatorio no diretorio temporario
	private static File getArquivoTemporarioRandomico(String prefixo, String extensao) throws IOException {
		//se o prefixo e o sufixo não forem passados como a constante é utilizada
		if (prefixo == null || "".equals(prefixo.trim())) {
			// Only null or blank values fall back to the configured defaults; a non-blank value is
			// used untrimmed.
			prefixo = UteisIO.prefixo;
		}
		if (extensao == null || "".equals(extensao.trim())) {
			extensao = UteisIO.extensao;
		}

		//obtendo nome do arquivo temporario
		long n = random.nextLong();
		// Math.abs(Long.MIN_VALUE) is still negative, so that single value maps to 0 and the
		// number in the name never has a minus sign.
		if (n == Long.MIN_VALUE) {
			n = 0;
		} else {
			n = Math.abs(n);
		}

		// Example: prefix "bry-", n = 42 and extension ".tmp" give bry-42.tmp inside the bry_temp
		// directory. The file itself is not created here.
		return new File(getDiretorioTemporario(), prefixo + Long.toString(n) + extensao);
	}
	
}
