package br.com.seldetra.x509.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Verifica uma cadeia de certificação numa data: validade e assinatura de cada certificado, propósito
 * dos emissores, confiança na raiz e, se pedido, revogação pelas LCRs informadas, do cache ou
 * baixadas.
 */
public class VerificadorCadeia {

	/** Prefixo dos OIDs dos campos ICP-Brasil no nome alternativo do titular (otherName). */
	private static final String OID_CAMPOS_ICP_BRASIL = "2.16.76.1.3.";

	private final List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	private final List<X509LCR> lcrs = new ArrayList<X509LCR>();

	private final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR;

	private final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificado;

	private List<X509Certificado> confiaveis = Collections.emptyList();

	private List<String> hashesConfiaveis = Collections.emptyList();

	private X509Certificado entidadeFinal;

	private BaixadorDeLCR baixador;

	private boolean validarRevogacao;

	public VerificadorCadeia() {
		this(null, null);
	}

	/**
	 * @param cacheLCR Cache de LCRs consultado na verificação de revogação (pode ser nulo)
	 * @param cacheCertificado Cache de certificados usado na montagem da cadeia (pode ser nulo)
	 */
	public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificado) {
		this.cacheLCR = cacheLCR;
		this.cacheCertificado = cacheCertificado;
	}

	/**
	 * @param validarRevogacao true para verificar a revogação dos certificados da cadeia
	 */
	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validarRevogacao = validarRevogacao;
	}

	/**
	 * @param certificados Certificados disponíveis para montar as cadeias
	 * @throws ExcecaoCadeia Lista nula
	 */
	public void addCertificados(List<X509Certificado> certificados) throws ExcecaoCadeia {
		if (certificados == null) {
			throw new ExcecaoCadeia("Nenhum certificado informado");
		}
		this.certificados.addAll(certificados);
	}

	/**
	 * Esquece os certificados acrescentados por {@link #addCertificados(List)}.
	 */
	public void resetCertificados() {
		certificados.clear();
	}

	/**
	 * Acrescenta LCRs às usadas na verificação de revogação e liga essa verificação.
	 * 
	 * @param lcrs LCRs a acrescentar
	 */
	public void addLCRs(List<X509LCR> lcrs) {
		this.lcrs.addAll(lcrs);
		this.validarRevogacao = true;
	}

	/**
	 * Troca as LCRs usadas na verificação de revogação e liga essa verificação.
	 * 
	 * @param lcrs LCRs a usar
	 */
	public void setLcrs(List<X509LCR> lcrs) {
		this.lcrs.clear();
		addLCRs(lcrs);
	}

	/**
	 * @param hashes Hashes (hexadecimal) dos certificados raiz confiáveis
	 */
	public void setConfiaveis(String[] hashes) {
		this.hashesConfiaveis = hashes == null ? Collections.<String> emptyList() : Arrays.asList(hashes);
	}

	/**
	 * @param confiaveis Certificados raiz confiáveis; também servem para montar as cadeias
	 */
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		this.confiaveis = confiaveis == null ? Collections.<X509Certificado> emptyList() : new ArrayList<X509Certificado>(confiaveis);
	}

	/**
	 * @param entidadeFinal Certificado verificado por {@link #verificarCadeia(Date)}
	 */
	public void setEntidadeFinal(X509Certificado entidadeFinal) {
		this.entidadeFinal = entidadeFinal;
	}

	/**
	 * Define o baixador das LCRs que não estiverem entre as informadas e liga a verificação de
	 * revogação.
	 * 
	 * @param baixador Baixador de LCRs
	 * @throws ExcecaoCertificado Baixador nulo
	 */
	public void setBaixador(BaixadorDeLCR baixador) throws ExcecaoCertificado {
		if (baixador == null) {
			throw new ExcecaoCertificado("Baixador de LCR não informado");
		}
		this.baixador = baixador;
		this.validarRevogacao = true;
	}

	/**
	 * Monta a cadeia do certificado com os certificados disponíveis.
	 * 
	 * @param certificado Certificado inicial
	 * @return O certificado seguido dos seus emissores, até a raiz
	 * @throws ExcecaoCadeia A cadeia não pôde ser completada
	 */
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado certificado) throws ExcecaoCadeia {
		return gerenciador().getCadeiaCertificado(certificado);
	}

	/**
	 * Verifica a cadeia da entidade final definida em {@link #setEntidadeFinal(X509Certificado)}.
	 * 
	 * @see #verificarCadeia(X509Certificado, Date)
	 */
	public StatusCadeia verificarCadeia(Date data) throws ExcecaoCadeia, ExcecaoLCRNaoDefinida, ExcecaoCertificado {
		if (entidadeFinal == null) {
			throw new ExcecaoCadeia("Entidade final não definida");
		}
		return verificarCadeia(entidadeFinal, data);
	}

	/**
	 * Verifica a cadeia do certificado na data.
	 * 
	 * @param certificado Certificado da entidade final
	 * @param data Data da verificação (nula: agora)
	 * @return Estado de cada certificado da cadeia
	 * @throws ExcecaoCertificado Certificado nulo
	 * @throws ExcecaoLCRNaoDefinida Revogação pedida e não há LCR do emissor de algum certificado
	 * @throws ExcecaoCadeia Erro na montagem da cadeia
	 */
	public StatusCadeia verificarCadeia(X509Certificado certificado, Date data) throws ExcecaoCadeia, ExcecaoLCRNaoDefinida, ExcecaoCertificado {
		return verificar(certificado, data, false);
	}

	/**
	 * Como {@link #verificarCadeia(X509Certificado, Date)}, exigindo também que a entidade final tenha
	 * os campos ICP-Brasil (otherName 2.16.76.1.3.*) no nome alternativo do titular.
	 */
	public StatusCadeia verificarCadeiaICPBrasil(X509Certificado certificado, Date data) throws ExcecaoCadeia, ExcecaoLCRNaoDefinida, ExcecaoCertificado {
		return verificar(certificado, data, true);
	}

	private GerenciadorCadeiaCertificacao gerenciador() {
		List<X509Certificado> disponiveis = new ArrayList<X509Certificado>(certificados);
		disponiveis.addAll(confiaveis);
		if (cacheCertificado != null) {
			disponiveis.addAll(cacheCertificado.values());
		}
		return new GerenciadorCadeiaCertificacao(disponiveis);
	}

	private StatusCadeia verificar(X509Certificado certificado, Date data, boolean icpBrasil) throws ExcecaoCadeia, ExcecaoLCRNaoDefinida, ExcecaoCertificado {
		if (certificado == null) {
			throw new ExcecaoCertificado("Certificado não informado");
		}
		if (data == null) {
			data = new Date();
		}
		List<X509Certificado> cadeia = gerenciador().montarCadeia(certificado);
		int ultimo = cadeia.size() - 1;
		List<StatusCertificadoEnum> estados = new ArrayList<StatusCertificadoEnum>();
		for (int i = 0; i <= ultimo; i++) {
			X509Certificado emissor = i < ultimo ? cadeia.get(i + 1) : null;
			estados.add(estadoProprio(cadeia.get(i), emissor, i, data, icpBrasil));
		}
		X509Certificado raiz = cadeia.get(ultimo);
		if (estados.get(ultimo) == StatusCertificadoEnum.CERTIFICADO_VALIDO && raiz.isAutoAssinado() && !isConfiavel(raiz)) {
			estados.set(ultimo, StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL);
		}
		List<StatusCertificado> status = new ArrayList<StatusCertificado>();
		status.add(novoStatus(certificado, estadoDaEntidadeFinal(estados, raiz.isAutoAssinado())));
		for (int i = 1; i <= ultimo; i++) {
			status.add(novoStatus(cadeia.get(i), estados.get(i)));
		}
		return new StatusCadeia(certificado, status);
	}

	/**
	 * A entidade final leva o próprio problema ou, se não tiver, o da cadeia.
	 */
	private static StatusCertificadoEnum estadoDaEntidadeFinal(List<StatusCertificadoEnum> estados, boolean completa) {
		StatusCertificadoEnum proprio = estados.get(0);
		if (proprio != StatusCertificadoEnum.CERTIFICADO_VALIDO) {
			return proprio;
		}
		if (!completa) {
			return StatusCertificadoEnum.CADEIA_CERTIFICACAO_INCOMPLETA;
		}
		StatusCertificadoEnum daRaiz = estados.get(estados.size() - 1);
		if (daRaiz == StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL) {
			return daRaiz;
		}
		for (StatusCertificadoEnum estado : estados) {
			if (estado != StatusCertificadoEnum.CERTIFICADO_VALIDO) {
				return StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA;
			}
		}
		return proprio;
	}

	private static StatusCertificado novoStatus(X509Certificado certificado, StatusCertificadoEnum estado) {
		return new StatusCertificado(certificado, estado, estado.getDescricao());
	}

	/**
	 * Estado do certificado em si: validade na data, ligação e assinatura do emissor (a própria, na
	 * raiz), propósito de emissor, campos ICP-Brasil (entidade final) e revogação.
	 */
	private StatusCertificadoEnum estadoProprio(X509Certificado certificado, X509Certificado emissor, int posicao, Date data,
			boolean icpBrasil) throws ExcecaoLCRNaoDefinida {
		X509Certificate cert = certificado.getX509Certificate();
		if (data.before(cert.getNotBefore())) {
			return StatusCertificadoEnum.CERTIFICADO_AINDA_NAO_VALIDO;
		}
		if (data.after(cert.getNotAfter())) {
			return StatusCertificadoEnum.CERTIFICADO_EXPIRADO;
		}
		if (posicao > 0 && (cert.getBasicConstraints() < 0 || (cert.getKeyUsage() != null && !cert.getKeyUsage()[5]))) {
			return StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO;
		}
		if (emissor == null && !certificado.isAutoAssinado()) {
			return StatusCertificadoEnum.CERTIFICADO_VALIDO;
		}
		X509Certificado assinante = emissor == null ? certificado : emissor;
		String chaveDaAutoridade = certificado.getChaveDaAutoridade();
		String chaveDoEmissor = assinante.getChaveDeEntidade();
		if (emissor != null && chaveDaAutoridade != null && chaveDoEmissor != null && !chaveDaAutoridade.equalsIgnoreCase(chaveDoEmissor)) {
			return StatusCertificadoEnum.CERTIFICADO_DESANINHADO;
		}
		try {
			cert.verify(assinante.getX509Certificate().getPublicKey());
		} catch (SignatureException e) {
			return StatusCertificadoEnum.CERTIFICADO_ASSINATURA_INVALIDA;
		} catch (InvalidKeyException e) {
			return StatusCertificadoEnum.CERTIFICADO_ASSINATURA_INVALIDA;
		} catch (Exception e) {
			return StatusCertificadoEnum.CERTIFICADO_INVALIDO;
		}
		if (icpBrasil && posicao == 0 && !temCamposICPBrasil(cert)) {
			return StatusCertificadoEnum.CERTIFICADO_SEM_CAMPO_ICP_BRASIL;
		}
		if (validarRevogacao && emissor != null) {
			return estadoRevogacao(certificado, emissor, data);
		}
		return StatusCertificadoEnum.CERTIFICADO_VALIDO;
	}

	private static boolean temCamposICPBrasil(X509Certificate cert) {
		byte[] extensao = cert.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
		try {
			for (GeneralName nome : GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(extensao)).getNames()) {
				if (nome.getTagNo() == GeneralName.otherName
						&& ASN1Sequence.getInstance(nome.getName()).getObjectAt(0).toString().startsWith(OID_CAMPOS_ICP_BRASIL)) {
					return true;
				}
			}
		} catch (Exception e) {
			// sem nome alternativo, ou mal formado
		}
		return false;
	}

	/**
	 * Procura as LCRs do emissor (informadas, do cache e, se faltarem, baixadas). Com LCR que cubra a
	 * data, o certificado está revogado se constar nela com revogação até a data; se só houver LCRs
	 * vencidas, o estado é indefinido, a menos que alguma já o dê como revogado.
	 */
	private StatusCertificadoEnum estadoRevogacao(X509Certificado certificado, X509Certificado emissor, Date data) throws ExcecaoLCRNaoDefinida {
		Date limite = data.after(certificado.getX509Certificate().getNotAfter()) ? certificado.getX509Certificate().getNotAfter() : data;
		List<X509LCR> doEmissor = lcrsDoEmissor(candidatas(certificado), emissor);
		ExcecaoLCR erroDownload = null;
		if (baixador != null && !algumaCobre(doEmissor, limite)) {
			try {
				X509LCR baixada = baixador.baixarLCR(certificado);
				if (baixada != null) {
					doEmissor.addAll(lcrsDoEmissor(Collections.singletonList(baixada), emissor));
				}
			} catch (ExcecaoLCR e) {
				erroDownload = e;
			}
		}
		if (doEmissor.isEmpty()) {
			throw new ExcecaoLCRNaoDefinida("Nenhuma LCR do emissor de "
					+ certificado.getX509Certificate().getSubjectX500Principal().getName(), erroDownload);
		}
		for (X509LCR lcr : doEmissor) {
			X509CRLEntry entrada = lcr.getX509crl().getRevokedCertificate(certificado.getX509Certificate());
			if (entrada != null && !entrada.getRevocationDate().after(limite)) {
				return StatusCertificadoEnum.CERTIFICADO_REVOGADO;
			}
		}
		return algumaCobre(doEmissor, limite) ? StatusCertificadoEnum.CERTIFICADO_VALIDO : StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO;
	}

	private List<X509LCR> candidatas(X509Certificado certificado) {
		List<X509LCR> candidatas = new ArrayList<X509LCR>(lcrs);
		if (cacheLCR instanceof ICacheX509LCR) {
			candidatas.addAll(((ICacheX509LCR) cacheLCR).getLCRs(Collections.singletonList(certificado)));
		} else if (cacheLCR != null) {
			candidatas.addAll(cacheLCR.values());
		}
		return candidatas;
	}

	/**
	 * LCRs emitidas pelo emissor: mesmo nome e assinatura conferida com a chave dele.
	 */
	private static List<X509LCR> lcrsDoEmissor(List<X509LCR> candidatas, X509Certificado emissor) {
		List<X509LCR> doEmissor = new ArrayList<X509LCR>();
		for (X509LCR lcr : candidatas) {
			if (lcr != null && lcr.isEmitida(emissor)) {
				doEmissor.add(lcr);
			}
		}
		return doEmissor;
	}

	private static boolean algumaCobre(List<X509LCR> lcrs, Date data) {
		for (X509LCR lcr : lcrs) {
			Date proxima = lcr.getX509crl().getNextUpdate();
			if (proxima == null || !proxima.before(data)) {
				return true;
			}
		}
		return false;
	}

	private boolean isConfiavel(X509Certificado raiz) {
		if (confiaveis.contains(raiz)) {
			return true;
		}
		String hash = raiz.getHashCertificadoString();
		for (String confiavel : hashesConfiaveis) {
			if (confiavel != null && confiavel.equalsIgnoreCase(hash)) {
				return true;
			}
		}
		return false;
	}
}
