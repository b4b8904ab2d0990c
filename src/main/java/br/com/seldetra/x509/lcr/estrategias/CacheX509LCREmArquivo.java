package br.com.seldetra.x509.lcr.estrategias;

import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Guarda as LCRs baixadas em arquivos, um por URL de distribuição, para que possam ser usadas sem
 * nova requisição enquanto não expirarem.
 * <p>
 * O diretório é o da propriedade de sistema {@value #REPOSITORIO_LCR} ou, na falta dela, o
 * subdiretório {@value #DIRETORIO_TMP} do diretório temporário.
 */
public class CacheX509LCREmArquivo implements EstrategiaDeCache<URL, X509LCR> {

	/** Subdiretório do diretório temporário em que as LCRs são guardadas. */
	public static final String DIRETORIO_TMP = "RepositorioLCRs";

	/** Propriedade de sistema que define o diretório do cache. */
	public static final String REPOSITORIO_LCR = "br.com.seldetra.x509.lcr.repositorio";

	private static final Logger logger = Logger.getLogger(CacheX509LCREmArquivo.class.getName());

	private final File diretorio;

	public CacheX509LCREmArquivo() {
		String caminho = System.getProperty(REPOSITORIO_LCR);
		if (caminho == null) {
			try {
				caminho = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP;
			} catch (Exception e) {
				caminho = System.getProperty("java.io.tmpdir") + File.separator + DIRETORIO_TMP;
			}
		}
		diretorio = new File(caminho);
		if (!diretorio.mkdirs() && !diretorio.isDirectory()) {
			logger.log(Level.WARNING, "Não foi possível criar o cache de LCRs em " + diretorio);
		}
	}

	/**
	 * @return LCR guardada para a URL, ou nulo se não houver ou não puder ser lida
	 */
	public X509LCR obter(URL url) {
		File arquivo = getArquivo(url);
		if (arquivo == null || !arquivo.isFile()) {
			return null;
		}
		try {
			return new X509LCR(arquivo.getAbsolutePath());
		} catch (Exception e) {
			logger.log(Level.WARNING, "LCR do cache ilegível: " + arquivo, e);
			return null;
		}
	}

	/**
	 * Grava a LCR no arquivo da URL; uma falha só é registrada no log.
	 */
	public void guardar(URL url, X509LCR lcr) {
		File arquivo = getArquivo(url);
		if (arquivo == null) {
			return;
		}
		OutputStream saida = null;
		try {
			saida = new FileOutputStream(arquivo);
			saida.write(lcr.getX509crl().getEncoded());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Não foi possível gravar a LCR no cache: " + arquivo, e);
		} finally {
			IOUtils.closeQuietly(saida);
		}
	}

	/**
	 * O nome do arquivo é o hash SHA-1 da URL, para que URLs diferentes não se misturem.
	 */
	private File getArquivo(URL url) {
		try {
			return new File(diretorio, X509Util.calcularHashString(AlgoritmoHash.SHA1, url.toString().getBytes("UTF-8")) + ".crl");
		} catch (Exception e) {
			return null;
		}
	}
}
