package br.com.seldetra.signer.lpa;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.excecoes.ExcecaoParametrosInvalidos;
import br.com.seldetra.signer.lpa.cache.CacheLPAEmArquivo;
import br.com.seldetra.signer.lpa.cache.CacheLPAEmMemoria;
import br.com.seldetra.signer.politica.BaixadorDePA;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.util.X509Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Classe responsável por fornecer a LPA.
 * <p>
 * Essa classe deve ser inicializada por uma das implementações de
 * EstrategiaDeCacheAbstract.
 * <p>
 * Caso a atualização da LPA seja forçada, os métodos setUrlLPAXades ou
 * setUrlLPACades devem ser utilizados.
 */
public class GerenciadorLPA {
	/**
	 * Single instance shared by all three getInstance overloads. Whichever overload runs first
	 * fixes the cache strategy, and the arguments of later calls are ignored.
	 */
	private static GerenciadorLPA instance;

	/** Endereço base das LPAs; a propriedade de sistema br.com.seldetra.signer.lpa.url o substitui. */
	private final String urlBase = System.getProperty("br.com.seldetra.signer.lpa.url", "http://politicas.icpbrasil.gov.br/");

	private String urlLPACades;
	private String urlAssinaturaLPACades;
	private String urlLPAXades;
	private String urlAssinaturaLPAXades;
	private BaixadorDeLPA baixador;

	private EstrategiaDeCacheAbstract<Padrao, LPA> cacheLPA;
	/**
	 * Static and assigned only by getInstance(Padrao). When it is set, getLPA also writes every
	 * freshly downloaded LPA here, not just to cacheLPA.
	 */
	private static CacheLPAEmArquivo cacheEmArquivo;

	private VerificadorCadeia verificador;

	/**
	 * Signature bytes per standard, kept in memory for the life of the instance. They are never
	 * cleared here, even when getLPA downloads a new LPA.
	 */
	private HashMap<Padrao, byte[]> cacheAssinatura = new HashMap<Padrao, byte[]>();

	/**
	 * Construtor privado. Utiliza a estratégia de cache informada.
	 */
	private GerenciadorLPA(EstrategiaDeCacheAbstract<Padrao, LPA> cacheLPA) {
		this.cacheLPA = cacheLPA;
	}

	/**
	 * Retorna a instância da classe.
	 */
	public static GerenciadorLPA getInstance() {
		// The file cache is tried first. If its constructor throws ExcecaoCache, the manager runs
		// on a memory cache instead.
		if (instance == null) {
			// Inicialmente cacheia em arquivo. Se houver erro, cacheia em memória.
			EstrategiaDeCacheAbstract<Padrao, LPA> cacheLPA;
			try {
				cacheLPA = new CacheLPAEmArquivo();
			} catch (ExcecaoCache e) {
				cacheLPA = new CacheLPAEmMemoria();
			}

			instance = new GerenciadorLPA(cacheLPA);
		}
		return instance;
	}

	/**
	 * Caso seja passado algum padrão, será verificado se há alguma lpa em arquivo
	 * para esse padrão.
	 * 
	 * @param padrao CaDES ou XaDES
	 */
	public static GerenciadorLPA getInstance(Padrao padrao) {

		if (instance == null) {

			// Inicialmente cacheia em memória.
			CacheLPAEmMemoria cacheLPA = new CacheLPAEmMemoria();

			try {

				// The file only seeds the memory cache for this one standard. The other standard
				// starts empty and is downloaded on first request.
				cacheEmArquivo = new CacheLPAEmArquivo(padrao);

				if (cacheEmArquivo.getLPAArquivo() != null)
					cacheLPA.put(padrao, cacheEmArquivo.getLPAArquivo());

			} catch (ExcecaoCache e) {
				// Starts again with an empty memory cache so nothing partly loaded is kept.
				cacheLPA = new CacheLPAEmMemoria();
			}

			instance = new GerenciadorLPA(cacheLPA);
		}

		return instance;
	}

	/**
	 * Retorna a instância da classe.
	 * 
	 * @param cacheLPA parâmetro que definirá o tipo de cache (arquivo ou memória)
	 *                 que será utilizado pela classe.
	 */
	public static GerenciadorLPA getInstance(EstrategiaDeCacheAbstract<Padrao, LPA> cacheLPA) {
		if (instance == null) {
			instance = new GerenciadorLPA(cacheLPA);
		}
		return instance;
	}

	/**
	 * Obtém o baixador de LPA, criando-o sob demanda.
	 */
	private BaixadorDeLPA getBaixador() {
		// Built lazily with the cache and verifier current at that moment. Later calls to
		// setEstrategiaDeCache or setVerificador do not reach a baixador that already exists.
		if (baixador == null) setBaixadorDeLPA(new BaixadorDeLPA(cacheLPA, getVerificador()));
		return baixador;
	}

	/**
	 * Obtém o objeto responsável por baixar os arquivos de PA, mantido pela
	 * fábrica.
	 * 
	 * @see FabricaLPA#getBaixador()
	 */
	public BaixadorDePA getBaixadorDePA() {
		return FabricaLPA.getInstance().getBaixador();
	}

	/**
	 * Obtém a LPA específica para o padrão. Em caso de falha na recuperação da LPA,
	 * uma exceção será lançada.
	 * <p>
	 * Este método não deve ser sobrepescrito.
	 * <p>
	 * O caminho da LPA vem do método getUrl* ou setUrl*.
	 * 
	 * @param padrao deve ser informado o padrão para saber se será baixada a LPA
	 *               CAdES ou XAdES.
	 * @return Objeto do tipo LPA
	 * @throws ExcecaoLPA Caso a LPA não possa ser baixada ou não atenda aos critérios estabelecidos nas especificações, uma exceção será lançada.
	 */
	public LPA getLPA(Padrao padrao) throws Exception {

		// Verificações de parâmetros
		if (padrao == null) {
			String chave = "signer.excecao.padrao.ausente";
			throw new ExcecaoLPA(new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave)));
		}

		String urlLPA = null;
		LPA lpa;

		// Any value other than CAdES is treated as XAdES.
		if (padrao.equals(Padrao.CAdES)) {
			lpa = cacheLPA.get(Padrao.CAdES);
			urlLPA = getUrlLPACades();
		} else {
			lpa = cacheLPA.get(Padrao.XAdES);
			urlLPA = getUrlLPAXades();
		}

		// A cached LPA is reused until its next-update date has passed. After that, it is
		// downloaded again from the configured URL.
		if (lpa == null || lpa.isExpirada()) {
			// Baixa a LPA (puxa o caminho em "urlLPACades" ou "urlLPAXades")
			lpa = getBaixador().baixar(padrao, new URL(urlLPA), null);

			// A download that is already expired is rejected without being cached, so the next
			// call tries the download again.
			if (lpa == null || lpa.isExpirada()) {
				String chave = "signer.excecao.lpa.invalida";
				throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave));
			}

			if (cacheEmArquivo != null) cacheEmArquivo.put(padrao, lpa);
			cacheLPA.put(padrao, lpa);
		}

		return lpa;
	}

	/**
	 * Obtém a assinatura da LPA específica para o padrão.
	 * <p>
	 * <ul>
	 * <li>CAdES: .P7S
	 * <li>XAdES: .xml
	 * </ul>
	 * <p>
	 * Em caso de falha na recuperação da LPA, uma exceção será lançada.
	 * <p>
	 * 
	 * Este método não deve ser sobrepescrito.
	 * <p>
	 * O caminho da LPA vem do método getUrlAssinatura* ou setUrl*.
	 * 
	 * @param padrao deve ser informado o padrão para saber se será baixada a LPA
	 *               CAdES ou XAdES.
	 * @return Byte array em binário
	 * @throws ExcecaoLPA Caso a LPA não possa ser baixada ou não atenda aos critérios
	 * estabelecidos nas especificações, uma exceção será lançada.
	 */
	public byte[] getAssinaturaLPA(Padrao padrao) throws Exception {
		// Verificações de parâmetros
		if (padrao == null) {
			String chave = "signer.excecao.padrao.ausente";
			throw new ExcecaoLPA(new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave)));
		}

		byte[] assinaturaLPA;
		String urlAssinatura = null;
		// The local copy sits in the file cache repository as LPAv2.p7s or LPAv2.xml. If that file
		// exists, it is used instead of the URL and is never compared with it.
		String pathAssinaturaEmArquivo = CacheLPAEmArquivo.URL_REPOSITORIO_LPA + X509Util.BARRA_SO +"LPAv2.";
		File assinaturaEmArquivo;
		if (padrao.equals(Padrao.CAdES)) {
			assinaturaLPA = cacheAssinatura.get(Padrao.CAdES);
			urlAssinatura = getUrlAssinaturaLPACades();
			assinaturaEmArquivo = new File(pathAssinaturaEmArquivo + "p7s");
		} else {
			assinaturaLPA = cacheAssinatura.get(Padrao.XAdES);
			urlAssinatura = getUrlAssinaturaLPAXades();
			assinaturaEmArquivo = new File(pathAssinaturaEmArquivo + "xml");
		}

		if (assinaturaLPA == null) {

			if(assinaturaEmArquivo.exists()){
				FileInputStream fis = new FileInputStream(assinaturaEmArquivo);
				try {
					assinaturaLPA = IOUtils.toByteArray(fis);
				} finally {
					fis.close();
				}

			} else {
				// Baixa a assinatura LPA
				assinaturaLPA = getBaixador().baixarArquivo(new URL(urlAssinatura));
				// The downloaded signature is saved to disk so that later instances read the file
				// and do not download it again.
				FileOutputStream fos = new FileOutputStream(assinaturaEmArquivo.getAbsolutePath());
				fos.write(assinaturaLPA);
				fos.close();
			}
			cacheAssinatura.put(padrao, assinaturaLPA);
		}

		return assinaturaLPA;

	}

	/**
	 * Fornece o path da assinatura da LPA criada e/ou informada.
	 * <p>
	 * A URL fornecida está relacionada a LPA de arquivo .P7S (CAdES).
	 */
	private String getUrlAssinaturaLPACades() {
		// Passing null to the setter restores this default, which is built on urlBase.
		if (urlAssinaturaLPACades == null) return urlBase + "LPAv2.p7s";
		return urlAssinaturaLPACades;
	}

	/**
	 * Fornece o path da assinatura da LPA criada e/ou informada.
	 * <p>
	 * A URL fornecida está relacionada a LPA de arquivo .XML (XAdES).
	 */
	private String getUrlAssinaturaLPAXades() {
		if (urlAssinaturaLPAXades == null) return urlBase + "LPAv2.xml";
		return urlAssinaturaLPAXades;
	}

	/**
	 * Fornece o path da LPA criada e/ou informada para a baixar a LPA.
	 * <p>
	 * A URL fornecida está relacionada a LPA de arquivo .DER (CaDES).
	 */
	private String getUrlLPACades() {
		if (urlLPACades == null) return urlBase + "LPAv2.der";
		return urlLPACades;
	}

	/**
	 * Fornece o path da LPA criada e/ou informada para a baixar a LPA.
	 * <p>
	 * A URL fornecida está relacionada a LPA de arquivo .XML (XaDES).
	 */
	private String getUrlLPAXades() {
		if (urlLPAXades == null) return urlBase + "LPAv2.xml";
		return urlLPAXades;
	}

	/**
	 * Obtém o verificador de cadeia junto ao repositório do sistema operacional.
	 * <p>
	 * Este método não deve ser sobrepescrito.
	 * 
	 * @return VerificadorCadeia
	 */
	public VerificadorCadeia getVerificador() {
		// On Windows the operating system store is used; elsewhere the default Mozilla profile is
		// used. Any exception leaves the field null, so this method returns null and the store
		// load is attempted again on the next call.
		if (this.verificador == null) {
			IRepositorio repositorio = null;
			VerificadorCadeia verificador = new VerificadorCadeia();
			try {
				if (System.getProperty("os.name").contains("Windows")) {
					repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
				} else {
					repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.MOZILLA);
					repositorio.inicializa(MozillaUtils.getPerfilDefault());
				}

				// Every certificate in the store is offered for chain building, but only the RAIZ
				// ones become trust anchors.
				verificador.addCertificados(repositorio.getTodosCertificados());
				verificador.setConfiaveis(
						repositorio.getTodosCertificados(TipoRepositorioEnum.RAIZ));
				verificador.setBaixador(new BaixadorDeLCR());
				setVerificador(verificador);
			} catch (ExcecaoCadeia e) {
			} catch (ExcecaoX509Repositorio e) {
			} catch (ExcecaoCertificado e) {
			} catch (Exception e) {
			}
		}
		return this.verificador;
	}

	/**
	 * Se a LPA utilizada tem que seguir os padrões normalizados pela ICP-Brasil
	 * (carências iniciais de NotBefore).
	 */
	public boolean isModoICPBrasil() {
		// The mode is kept by FabricaLPA, so it is shared and does not belong to this manager.
		return FabricaLPA.getInstance().isModoICPBrasil();
	}

	/**
	 * Define o baixador de LPA utilizado por este gerenciador.
	 */
	public void setBaixadorDeLPA(BaixadorDeLPA baixador) {
		this.baixador = baixador;
	}

	/**
	 * Define o baixador de PA utilizado pela fábrica.
	 */
	public void setBaixadorDePA(BaixadorDePA baixadorDePA) {
		FabricaLPA.getInstance().setBaixador(baixadorDePA);
	}

	/**
	 * Se a LPA utilizada tem que seguir os padrões normalizados pela ICP-Brasil
	 * (carências iniciais de NotBefore).
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		FabricaLPA.getInstance().setModoICPBrasil(modoICPBrasil);
	}

	/**
	 * Define o path da assinatura da LPA (P7S no caso de CAdES) a ser lida.
	 * <p>
	 * Ao utilizar a GerenciadorLPA, deve ser passado uma string (link) de acesso à
	 * assinatura da LPA.
	 */
	public void setUrlAssinaturaLPACades(String urlAssinaturaLPACades) {
		this.urlAssinaturaLPACades = urlAssinaturaLPACades;
	}

	/**
	 * Define o path da assinatura da LPA (XML) a ser lida.
	 * <p>
	 * Ao utilizar a GerenciadorLPA, deve ser passado uma string (link) de acesso à
	 * assinatura da LPA.
	 */
	public void setUrlAssinaturaLPAXades(String urlAssinaturaLPAXades) {
		this.urlAssinaturaLPAXades = urlAssinaturaLPAXades;
	}

	/**
	 * Define o path da LPA a ser lida.
	 * <p>
	 * Ao utilizar a GerenciadorLPA, deve ser passado uma string (link) de acesso à LPA.
	 */
	public void setUrlLPACades(String urlLPACades) {
		this.urlLPACades = urlLPACades;
	}

	/**
	 * Define o path da LPA a ser baixada.
	 * <p>
	 * Ao utilizar a GerenciadorLPA, deve ser passado uma string (link) de acesso à LPA.
	 */
	public void setUrlLPAXades(String urlLPAXades) {
		this.urlLPAXades = urlLPAXades;
	}

	/**
	 * Define o verificador de cadeias para validar a LPA.
	 *
	 * Ao utilizar a GerenciadorLPA, deve ser setado o certificado do emissor da LPA como confiável.
	 */
	public void setVerificador(VerificadorCadeia verificador) {
		this.verificador = verificador;
	}

	/**
	 * Define o cache da LPA.
	 */
	public void setEstrategiaDeCache(EstrategiaDeCacheAbstract<Padrao, LPA> cacheLPA) {
		// An existing baixador keeps the cache it was created with.
		this.cacheLPA = cacheLPA;
	}
}
