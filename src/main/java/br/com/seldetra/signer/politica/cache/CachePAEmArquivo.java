package br.com.seldetra.signer.politica.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.lpa.Padrao;
import br.com.seldetra.signer.politica.FabricaPA;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.signer.util.FiltroDeArquivosPorPadrao;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Extensão da classe de cache de PAs que realiza a persistencia destes arquivos em em repositório local.
 * 
 * 
 */

public class CachePAEmArquivo extends CacheEmArquivoAbstract<String, PoliticaAssinatura> {

	/**
	 * Nome do diretório padrão temporário do sistema operacional que será utilizado como repositório das PAs.
	 */
	public static final String DIRETORIO_TMP = "BRyRepositorioPAs";

	/**
	 * Propriedade de sistema com o caminho em que as PAs estão salvas. Exemplo : -Dbr.com.bry.signer.pa.repositorio=/home/user/pas/
	 */
	public static final String REPOSITORIO_PA = "br.com.seldetra.signer.pa.repositorio";

	/**
	 * Atributo que indica qual é o diretório padrão para a persistencia das PAs. Esse diretório é inferido a partir das seguintes regras:
	 * 1) O valor da propriedade de sistema br.com.seldetra.signer.pa.repositorio. 2) O diretório BRyRepositorioPAs dentro do diretório temporário
	 * retornado pela classe UteisIO. 3) O valor da variável de ambiente cd.
	 */
	public static final String URL_REPOSITORIO_PA;

	private static final Logger logger = Logger.getLogger(CachePAEmArquivo.class.getName());

	private Padrao padrao;

	private ArrayList<PoliticaAssinatura> PAsDeArquivo;

	static {
		// The system property wins. Otherwise the OS temp directory plus DIRETORIO_TMP and a
		// separator is used. If building that path throws, the value of the "cd" environment
		// variable is used, so URL_REPOSITORIO_PA can end up null.
		String tmp = null;
		String diretorioPA = System.getProperty(REPOSITORIO_PA);
		if (diretorioPA != null) {
			tmp = diretorioPA;
		} else {
			try {
				tmp = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;
			} catch (Exception e) {
				tmp = System.getenv("cd");
			}
		}

		URL_REPOSITORIO_PA = tmp;
	}

	/**
	 * Construtor que deve ser utilizado para informar apenas o {@link Padrao} desejado.
	 * 
	 * @param padrao
	 * @throws ExcecaoCache
	 */
	public CachePAEmArquivo(Padrao padrao) throws ExcecaoCache {
		this(URL_REPOSITORIO_PA, padrao);
		this.padrao = padrao;
	}

	/**
	 * Construtor que deve ser utilizado informar o {@link Padrao} desejado e o diretório em que devem ser chamadas ou salvas as PAs em .der
	 * ou .xml.
	 * PAs cujo número após o prefixo 2.16.76.1.7.1. seja menor que 6 são salvas em .der; as demais, em .xml.
	 * 
	 * @param diretorioDeCache
	 * @param padrao
	 * @throws ExcecaoCache
	 */
	public CachePAEmArquivo(String diretorioDeCache, Padrao padrao) throws ExcecaoCache {
		// The filter built from padrao is handed to the base class and later used by importarPAs
		// and popularCache to select files.
		super(diretorioDeCache, new FiltroDeArquivosPorPadrao(padrao));
		this.padrao = padrao;
		logger.log(Level.FINE, "Cache de PAs criado no diretório '" + diretorioDeCache + "'");
	}

	/**
	 * Writes the bytes from politica.getEncoded() to nomeDoArquivo inside the cache directory.
	 */
	protected void escreverArquivo(String nomeDoArquivo, PoliticaAssinatura politica) {
		File arquivo = getArquivoDoCache(nomeDoArquivo);
		this.salvarArquivo(arquivo, new ByteArrayInputStream(politica.getEncoded()), logger);
		logger.log(Level.FINE, "A pa '" + nomeDoArquivo + "' foi salva no arquivo '" + arquivo.getName() + "' no cache");
	}

	/**
	 * Returns the File whether or not it exists and only logs a warning. Callers must check
	 * existence themselves, as getPADeArquivo does.
	 */
	private File getArquivoDoCache(String nomeDoArquivo) {
		File arquivo = new File(this.diretorioCache + "/" + nomeDoArquivo);
		if (!arquivo.exists()) {
			logger.log(Level.WARNING, "Erro ao carregar PA do cache: " + arquivo.getAbsolutePath());
		}
		return arquivo;
	}

	/**
	 * The extension comes from the first arc after the prefix. For "2.16.76.1.7.1.5.2", the arc is
	 * 5, which is below 6, so the name is "2.16.76.1.7.1.5.2.der". For "2.16.76.1.7.1.11.1", the
	 * arc is 11, so the name ends in ".xml". A non-numeric arc makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	protected String getNomeDoArquivo(Object arquivo) {
		String nome = arquivo.toString();
		String oid = nome.replace("2.16.76.1.7.1.", "");
		int index = oid.indexOf('.');
		if (index > 0) {
			oid = oid.substring(0, index);
		}
		if (Integer.valueOf(oid) < 6) {
			nome += ".der";
		} else {
			nome += ".xml";
		}
		return nome;
	}

	/**
	 * Returns null for a null argument, for a missing file, or when reading or parsing throws
	 * anything. It never throws.
	 */
	protected PoliticaAssinatura getPADeArquivo(File arquivo) {
		if (arquivo != null) {
			try {
				if (arquivo.exists()) {
					// The whole file is read into memory. Closing a ByteArrayOutputStream has no
					// effect, so toByteArray still returns the data afterwards.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					FileInputStream fis = new FileInputStream(arquivo);
					try {
						IOUtils.copyLarge(fis, baos);
					} finally {
						IOUtils.closeQuietly(fis);
					}
					IOUtils.closeQuietly(baos);
					return FabricaPA.getInstance().gerarPoliticaAssinatura(baos.toByteArray(), getPadrao(arquivo));
				}
				logger.log(Level.WARNING, "Arquivo '" + arquivo.getName() + "' não existe no cache");
				return null;
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Erro ao carregar PA do cache: " + e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Retorna {@link Padrao} de acordo com o tipo de arquivo.
	 * 
	 * @param arquivo
	 * @return
	 */
	private Padrao getPadrao(File arquivo) {
		if (arquivo.getName().endsWith(".der")) {
			return Padrao.CAdES;
		}
		return Padrao.XAdES;
	}

	/**
	 * Importa as PAs armazenadas em um determinado diretório para serem carregadas para o cache.
	 * 
	 * @param diretorio
	 */
	public void importarPAs(String diretorio) {
		File dir = new File(diretorio);
		if (dir.exists() && dir.isDirectory()) {
			File[] arquivos = dir.listFiles(this.filtro);
			for (File arquivo : arquivos) {
				try {
					PoliticaAssinatura pa = this.getPADeArquivo(arquivo);
					this.put(pa.getOid(), pa);
					logger.log(Level.FINE, "A PA '" + pa.getOid() + "' foi importada com sucesso para o cache");
				} catch (Throwable e) {
					logger.log(Level.WARNING, "Erro ao importar LPA para o cache", e);
				}
			}
		}
	}

	@Override
	protected PoliticaAssinatura lerArquivo(String nomeDoArquivo) {
		return this.getPADeArquivo(this.getArquivoDoCache(nomeDoArquivo));
	}

	/**
	 * Rebuilds PAsDeArquivo on every call. Entries are keyed by the OID read from the file
	 * content, not by the file name. Files that fail to load are left out.
	 */
	protected void popularCache() {
		PAsDeArquivo = new ArrayList<>();
		File[] arquivos = this.getArquivos();
		// Starts as true, so when a filter is set every listed file is accepted and the filter
		// alone decides the padrão.
		boolean ehDoTipo = true;
		for (File arquivo : arquivos) {
			if (this.filtro == null) {// Caso o filtro n seja informado, verifica se o padrão do arquivo condiz com o do cache.
				ehDoTipo = getPadrao(arquivo) == padrao;
			}
			if (ehDoTipo) {// Somente prossegue caso seja do mesmo padrão que o do cache
				PoliticaAssinatura pa = this.getPADeArquivo(arquivo);
				if (pa != null) {
					String chave = pa.getOid();
					String nomeDoArquivo = arquivo.getName();
					this.mapaDeArquivos.put(chave, nomeDoArquivo);
					PAsDeArquivo.add(pa);
					logger.log(Level.FINE, "O arquivo '" + nomeDoArquivo + "' foi mapeado no cache com a chave '" + chave + "'");
				}
			}
		}
	}

	/**
	 * The PA is loaded before deleting so it can be returned. If it cannot be loaded, the file is
	 * left in place and null is returned. A failed delete falls back to deletion at JVM exit.
	 */
	@Override
	protected PoliticaAssinatura removerArquivo(String nomeDoArquivo) {
		File arquivo = getArquivoDoCache(nomeDoArquivo);
		PoliticaAssinatura pa = this.getPADeArquivo(arquivo);
		if (pa != null) {
			try {
				if (arquivo.delete()) {
					logger.log(Level.FINE, "A PA '" + pa.getOid() + "' foi removida do cache.");
				} else {
					logger.log(Level.WARNING, "Não foi possível remover a PA '" + pa.getOid() + "' do cache. Marcando para exclusão pela JVM.");
					arquivo.deleteOnExit();
				}
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Não foi possível remover a PA '" + pa.getOid() + "' do cache. Marcando para exclusão pela JVM.", e);
				arquivo.deleteOnExit();
			}
		}
		return pa;
	}

	/**
	 * Retorna a Coleção de PAs de Arquivo no Cache.
	 */
	public ArrayList<PoliticaAssinatura> getPAsCache() {
		return PAsDeArquivo;
	}
}
