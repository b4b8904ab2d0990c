package br.com.seldetra.x509.certificado.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache de certificados num diretório, um arquivo DER ".cer" por certificado. As chaves são as do
 * {@link CacheX509CertificadoEmMemoria}.
 */
public class CacheX509CertificadoEmArquivo extends CacheEmArquivoAbstract<String, X509Certificado> {

	/** Subdiretório do diretório temporário usado quando a propriedade não está definida. */
	public static final String DIRETORIO_TMP = "RepositorioCertificados";

	/** Propriedade de sistema que, se definida, é o diretório do cache. */
	public static final String REPOSITORIO_CERTIFICADOS = "br.com.seldetra.x509.certificado.repositorio";

	private static final String EXTENSAO = ".cer";

	private static final Logger logger = Logger.getLogger(CacheX509CertificadoEmArquivo.class.getName());

	private static final FileFilter FILTRO = new FileFilter() {
		public boolean accept(File arquivo) {
			return arquivo.isFile() && arquivo.getName().toLowerCase().endsWith(EXTENSAO);
		}
	};

	/**
	 * Cache no diretório da propriedade {@value #REPOSITORIO_CERTIFICADOS} ou, sem ela, em
	 * {@value #DIRETORIO_TMP} dentro do diretório temporário.
	 * 
	 * @throws ExcecaoCache Se o diretório não puder ser criado
	 */
	public CacheX509CertificadoEmArquivo() throws ExcecaoCache {
		super(getDiretorioPadrao(), FILTRO);
	}

	private static String getDiretorioPadrao() {
		String diretorio = System.getProperty(REPOSITORIO_CERTIFICADOS);
		if (diretorio == null) {
			try {
				diretorio = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;
			} catch (Exception e) {
				diretorio = System.getProperty("java.io.tmpdir") + X509Util.BARRA_SO + DIRETORIO_TMP;
			}
		}
		return diretorio;
	}

	/**
	 * Copia para o cache todos os certificados dos arquivos do diretório. Arquivos que não são
	 * certificados são ignorados.
	 * 
	 * @param diretorio Diretório com os certificados (DER ou PEM)
	 */
	public void importarCertificados(String diretorio) {
		File[] arquivos = new File(diretorio).listFiles();
		if (arquivos == null) {
			logger.log(Level.WARNING, "Diretório de certificados inválido: " + diretorio);
			return;
		}
		for (File arquivo : arquivos) {
			X509Certificado certificado = ler(arquivo);
			if (certificado != null) {
				put(CacheX509CertificadoEmMemoria.getChave(certificado), certificado);
			}
		}
	}

	private static X509Certificado ler(File arquivo) {
		if (!arquivo.isFile()) {
			return null;
		}
		try {
			return new X509Certificado(arquivo.getPath());
		} catch (Exception e) {
			logger.log(Level.FINE, "Arquivo ignorado, não é um certificado: " + arquivo, e);
			return null;
		}
	}

	@Override
	protected String getNomeDoArquivo(Object key) {
		return super.getNomeDoArquivo(key) + EXTENSAO;
	}

	@Override
	protected void escreverArquivo(String nomeDoArquivo, X509Certificado valor) {
		salvarArquivo(new File(diretorioCache, nomeDoArquivo), new ByteArrayInputStream(valor.getEncoded()), logger);
	}

	@Override
	protected X509Certificado lerArquivo(String nomeDoArquivo) {
		return ler(new File(diretorioCache, nomeDoArquivo));
	}

	@Override
	protected void popularCache() {
		for (File arquivo : getArquivos()) {
			X509Certificado certificado = ler(arquivo);
			if (certificado != null) {
				mapaDeArquivos.put(CacheX509CertificadoEmMemoria.getChave(certificado), arquivo.getName());
			}
		}
	}

	@Override
	protected X509Certificado removerArquivo(String nomeDoArquivo) {
		File arquivo = new File(diretorioCache, nomeDoArquivo);
		X509Certificado certificado = ler(arquivo);
		if (!arquivo.delete()) {
			arquivo.deleteOnExit();
		}
		return certificado;
	}
}
