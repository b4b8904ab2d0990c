package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.CRLReader;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.estrategias.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe é utilizada para obter a cadeia e as LCRs necessárias
 * para assinar
 * 
 */
public class GerenciadorCadeiaLCR {

	private static Logger logger = LoggerFactory
			.getLogger(GerenciadorCadeiaLCR.class);

	private String caminhoCadeia;
	private Collection<X509CRL> lcrs;
	private String caminhoLCR;
	private boolean obterLCROnline;
	private BaixadorDeLCR baixadorLCR;
	private IRepositorio repositorio;
	/**
	 * Starts as an empty set so the size checks in obterCadeia work before any setter runs.
	 * setCadeia swaps in the caller's collection, which obterCadeia later adds to, so that
	 * collection must be mutable.
	 */
	private Collection<X509Certificado> cadeia = new HashSet<X509Certificado>();
	private GerenciadorCadeiaCertificacao gerenciadorCadeia;

	public GerenciadorCadeiaLCR() {
		lcrs = new ArrayList<X509CRL>();
		gerenciadorCadeia = new GerenciadorCadeiaCertificacao(
				(EstrategiaDeCacheAbstract) new CacheX509CertificadoEmMemoria());
	}

	/**
	 * Atribui o repositório a ser usado para a busca da cadeia
	 * 
	 * @param repositorio
	 */
	public final void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}

	/**
	 * Retorna o repositório a ser usado para a busca da cadeia
	 */
	private IRepositorio getRepositorio() {
		return repositorio;
	}

	/**
	 * Retorna true se for para obter a LCR online
	 */
	private boolean isObterLCROnline() {
		return obterLCROnline;
	}

	/**
	 * Define se a LCR deve ser baixada online
	 */
	public final void setObterLCROnline(boolean obterLCROnline) {
		this.obterLCROnline = obterLCROnline;
	}

	/**
	 * Retorna o caminho do diretório para obtencao da cadeia
	 * 
	 * @return String contendo o caminho do diretório para obtencao da cadeia
	 */
	private String getCaminhoCadeia() {
		return caminhoCadeia;
	}

	/**
	 * Retorna os certificados gerenciados
	 */
	private Collection<X509Certificado> getCadeia() {
		return gerenciadorCadeia.getCertificadosGerenciados();
	}

	/**
	 * Atribui o caminho do diretório para obtencao da cadeia
	 * 
	 * @param caminhoCadeia
	 *            String contendo o caminho do diretório para obtencao da cadeia
	 * @throws ExcecaoCMS
	 */
	public final void setCaminhoCadeia(String caminhoCadeia)
			throws ExcecaoCMS {
		this.caminhoCadeia = caminhoCadeia;
		try {
			// Certificates loaded from the directory go into the in-memory manager. Any failure,
			// including a bad path, is wrapped in ExcecaoCMS.
			gerenciadorCadeia.carregarCertificados(SignerUtil
					.carregaCertificadosDeDiretorio(caminhoCadeia));

		} catch (Exception e) {
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Atribui a cadeia
	 * 
	 * @throws ExcecaoCMS 
	 */
	public final void setCadeia(Collection<X509Certificado> cadeia)
			throws ExcecaoCMS {
		this.cadeia = cadeia;
		try {
			gerenciadorCadeia.carregarCertificados(cadeia);
		} catch (ExcecaoCadeia e) {
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Retorna as LCRs informadas
	 */
	private Collection<X509CRL> getLCRs() {
		return lcrs;
	}

	/**
	 * Atribui LCRs
	 * 
	 * @param lcr
	 */
	public final void setLCRs(Collection<X509CRL> lcr) {
		this.lcrs = lcr;
	}

	/**
	 * Retorna o caminho onde se encotram as LCRs
	 */
	private String getCaminhoLCR() {
		return caminhoLCR;
	}

	/**
	 * Atribui o caminho onde se encotram as LCRs
	 * 
	 * @param caminhoLCR
	 */
	public final void setCaminhoLCR(String caminhoLCR) {
		this.caminhoLCR = caminhoLCR;
	}

	/**
	 * Retorna todo o caminho do certificado do assinador até o root. Os
	 * certificados são obtidos do repositório, de um caminho informado ou do
	 * cache. A ordem da busca é descrita a seguir:
	 * 
	 * <ul>
	 * <li>Se tiver uma cadeia informada, usa a informada</li>
	 * <li>Se o repositório estiver setado, obtem a cadeia a partir dele</li>
	 * <li>Se ainda não tiver a cadeia, obtem a cadeia do cache</li>
	 * <li>Se ainda não tiver a cadeia, obtem o certificado no caminho
	 * informado</li>
	 * </ul>
	 * 
	 * @param contexto
	 *            Context de assinatura
	 * @throws ExcecaoCadeia
	 */
	public final Collection<X509Certificate> obterCadeia(
			ContextoAssinaturaCMS contexto) throws ExcecaoCadeia {

		// The lookup runs only when the chain or the CRLs are requested. Each source is tried only
		// while the chain is still empty: given chain, repository, manager, then directory.
		if (contexto.isIncluirLCRs() || contexto.isIncluirCadeia()) {

			try {
				if (cadeia.size() > 0) {
					logger.info("Usando cadeia informada");
				}

				if (cadeia.size() == 0) {
					if (repositorio != null) {
						logger.info("Buscando cadeia a partir do repositório");
						cadeia = repositorio
								.getCadeiaCertificacao(contexto.getCertificado());
					}
				}

				if (cadeia.size() == 0) {
					logger.info("Buscando cadeia a partir do certificado");
					cadeia = gerenciadorCadeia.getCadeiaCertificado(contexto
							.getCertificado());
				}

				if (cadeia.size() == 0 && caminhoCadeia != null) {
					logger.info("Buscando cadeia a partir do caminho");
					cadeia = SignerUtil.convertX509CertificateToX509Certificado(SignerUtil
							.carregaCadeiaDeDiretorio(caminhoCadeia,
									contexto.getCertificado()
											.getX509Certificate()));
				}

			} catch (Exception e) {
				throw new ExcecaoCadeia("Error ao obter a cadeia", e);
			}

			if (cadeia.size() == 0) {
				throw new ExcecaoCadeia("Não foi possível obter a cadeia");
			}

		}

		// Runs even when no lookup happened, so the result always includes the signer certificate.
		// The field keeps what a lookup found, and later calls on this instance start from it; a call
		// without a lookup leaves the field as it was.
		Collection<X509Certificado> resultado = contexto.isIncluirLCRs() || contexto.isIncluirCadeia() ? cadeia : new HashSet<X509Certificado>(cadeia);
		resultado.add(contexto.getCertificado());

		return SignerUtil.convertX509CertificadoToX509Certificate(resultado);
	}

	/**
	 * Retorna todas as LCRs necessárias para assinar. A ordem da busca é
	 * descrita a seguir:
	 * 
	 * <ul>
	 * <li>Se possui LCRs informadas, usa ela</li>
	 * <li>Se possui caminho informado, tenta usar o caminho;</li>
	 * <li>Se permite buscar a LCR online, tenta a busca online;</li>
	 * </ul>
	 * 
	 * @param contexto
	 * @throws ExcecaoLCR
	 */
	public final Collection<X509CRL> obterLCRs(ContextoAssinaturaCMS contexto)
			throws ExcecaoLCR {
		// CRLs read from the path are checked against the current time.
		Date data = new Date();
		if (contexto.isIncluirLCRs()) {

			if (lcrs.size() > 0) {
				logger.info("USando LCR informada");
			}

			if (lcrs.size() == 0 && caminhoLCR != null) {
				logger.info("Buscando LCR no caminho informado");
				// Reads the chain from the field, so obterCadeia must run first. Otherwise only
				// what setCadeia supplied is searched.
				lcrs = buscarLCRNoCaminho(cadeia, contexto.getCertificado(),
						data);
				if (lcrs.size() == 0) {
					logger.warn("Não foi possível obter as LCRs no caminho informado");
				}
			}

			if (lcrs.size() == 0 && obterLCROnline) {
				logger.info("Buscando LCR online");
				try {
					// A failed download is only logged. The empty check below then raises the
					// error.
					lcrs = baixarLCRs(cadeia);
				} catch (ExcecaoLCR re) {
					logger.warn("Não foi possível obter as LCRs online");
				}
			}

			if (lcrs.size() == 0) {
				throw new ExcecaoLCR("Não foi possível obter as LCRs");
			}

		}

		return lcrs;
	}

	/**
	 * Busca as LCRs no caminho informado
	 * 
	 * @param cadeia
	 * @param certificadoPrincipal
	 * @param dataVerificacao
	 */
	private Collection<X509CRL> buscarLCRNoCaminho(
			Collection<X509Certificado> cadeia,
			X509Certificado certificadoPrincipal, Date dataVerificacao) {
		X509CRL crl = null;

		Collection<X509CRL> lcrs = new ArrayList<X509CRL>();

		CRLReader readerLCR = new CRLReader(caminhoLCR, caminhoCadeia,
				certificadoPrincipal);
		readerLCR.addEmissores(cadeia);

		if (dataVerificacao != null) {
			readerLCR.setDataVerificacao(dataVerificacao);
		}

		// One CRL is looked up per chain certificate. An expired CRL is skipped without error.
		for (X509Certificado certificado : cadeia) {
			try {
				crl = readerLCR.getCRL(certificado.getX509Certificate());
			} catch (ExcecaoLCRExpirada le) {
			}

			if (crl != null) {
				lcrs.add(crl);
			}
		}

		return lcrs;

	}

	/**
	 * Busca a LCR online
	 * 
	 * @param cadeia
	 * @throws ExcecaoLCR
	 */
	public final Collection<X509CRL> baixarLCRs(
			Collection<X509Certificado> cadeia) throws ExcecaoLCR {
		X509CRL crl = null;

		Collection<X509CRL> lcrs = new ArrayList<X509CRL>();

		for (X509Certificado certificado : cadeia) {

			// If any distribution point yields no CRL, the whole download fails with ExcecaoLCR.
			// baixarLCR returns null, and the resulting exception is caught here.
			for (int i = 0, size = certificado
					.getQuantidadePontosDeDistribuicaoLCR(); i < size; i++) {
				try {
					crl = baixarLCR(certificado).getX509crl();
				} catch (Exception e) {
					throw new ExcecaoLCR("Não foi possivel baixar a LCR: "
							+ certificado.getPontoDeDistribuicaoLCR(i));
				}
			}

			// X509CRL equality compares encodings, so the same CRL reached from two certificates
			// is added once.
			if (crl != null && !lcrs.contains(crl)) {
				lcrs.add(crl);
			}
		}
		return lcrs;
	}

	/**
	 * Faz o download da LCR online (Usando CacheX509LCREmArquivo, ou seja, se a
	 * LCR estiver no cache modo arquivo, será usada o cache modo arquivo)
	 * 
	 * @param certificado
	 */
	private X509LCR baixarLCR(X509Certificado certificado) {

		X509LCR lcr = null;

		// Created on first use and reused afterwards. Its file cache can answer without a network
		// request.
		if (baixadorLCR == null) {
			baixadorLCR = new BaixadorDeLCR(new CacheX509LCREmArquivo());
		}

		// Points are tried in order, stopping at the first CRL obtained. Failures are logged at
		// debug level only, and null means no point worked.
		for (int i = 0, size = certificado.getQuantidadePontosDeDistribuicaoLCR(); i < size
				&& lcr == null; i++) {
			String ponto = certificado.getPontoDeDistribuicaoLCR(i);

			if (ponto != null) {
				try {
					URL url = new URL(ponto);

					lcr = baixadorLCR.baixarLCR(url);
				} catch (Exception e) {
					logger.debug("Erro ao baixar LCR", e);
				}
			}

		}

		return lcr;
	}

	private static ASN1Set toCertificateSet(Collection<X509Certificate> certs)
			throws CertificateEncodingException, IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();

		for (X509Certificate c : certs) {
			v.add(new X509CertificateHolder(c.getEncoded()).toASN1Structure());
		}

		return ASN1Set.getInstance(new DERTaggedObject(false, 0, new DERSet(v)));
	}

	private static ASN1Set toCRLSet(Collection<X509CRL> crls)
			throws CRLException, IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();

		for (X509CRL c : crls) {
			v.add(new X509CRLHolder(c.getEncoded()).toASN1Structure());
		}

		return ASN1Set.getInstance(new DERTaggedObject(false, 0, new DERSet(v)));
	}

}
