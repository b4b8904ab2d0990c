package br.com.seldetra.x509.carimbo;

import br.com.seldetra.x509.carimbo.asn1.TSTInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboHashDiferente;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboPKIStatusInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Carimbo do tempo (RFC 3161), lido de uma resposta da carimbadora (TimeStampResp), de um token
 * (ContentInfo com SignedData) ou de um atributo não assinado de uma assinatura CMS. Os carimbos são
 * ordenados pela data.
 */
public class Carimbo implements Comparable<Carimbo>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Uso estendido de chave id-kp-timeStamping. */
	private static final String OID_TIMESTAMPING = "1.3.6.1.5.5.7.3.8";

	/** Falhas da RFC 3161 (valores de PKIFailureInfo) e suas descrições. */
	private static final int[] FALHAS = { PKIFailureInfo.badAlg, PKIFailureInfo.badRequest, PKIFailureInfo.badDataFormat,
			PKIFailureInfo.timeNotAvailable, PKIFailureInfo.unacceptedPolicy, PKIFailureInfo.unacceptedExtension,
			PKIFailureInfo.addInfoNotAvailable, PKIFailureInfo.systemFailure };

	private static final String[] DESCRICOES_FALHAS = { "Algoritmo não reconhecido ou não suportado",
			"Transação não permitida ou não suportada", "Dados enviados em formato errado",
			"Fonte de tempo da carimbadora indisponível", "Política pedida não suportada pela carimbadora",
			"Extensão pedida não suportada pela carimbadora", "Informação adicional pedida não compreendida ou indisponível",
			"Falha da carimbadora" };

	/** Token (SignedData) codificado; nulo numa resposta de recusa. */
	private byte[] bytes;

	/** Estado PKIStatus da resposta; nulo se o carimbo veio sem a resposta. */
	private Integer statusPKI;

	private int falhaPKI;

	private String textoStatusPKI;

	private X509Certificado certificado;

	/** SignedData com o conteúdo original embutido (modo destacado). */
	private byte[] assinatura;

	private transient CMSSignedData cms;

	private transient SignerInformation assinante;

	private transient TimeStampToken token;

	/**
	 * Lê a resposta (ou o token) sem exigir o certificado da carimbadora.
	 * 
	 * @param resposta Resposta da carimbadora ou token
	 */
	public Carimbo(InputStream resposta) throws ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida,
			ExcecaoCarimboSemCertificado {
		this(resposta, false);
	}

	/**
	 * Lê a resposta (ou o token) e, havendo o certificado da carimbadora, confere a assinatura.
	 * 
	 * @param resposta Resposta da carimbadora ou token
	 * @param certReq true se o certificado da carimbadora foi pedido e deve estar no carimbo
	 */
	public Carimbo(InputStream resposta, boolean certReq) throws ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido,
			ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado {
		this(ler(resposta), null, certReq, true);
	}

	/**
	 * Lê um carimbo destacado e o junta ao conteúdo original: se o SignedData não tiver o conteúdo, o
	 * conteúdo é embutido e a assinatura é conferida com ele; num TSTInfo, o hash carimbado deve ser o
	 * do conteúdo (ou o próprio conteúdo, quando o que se carimbou foi um hash). O SignedData
	 * resultante fica em {@link #getAssinatura()}.
	 * 
	 * @param resposta Resposta da carimbadora, token ou SignedData destacado
	 * @param conteudoOriginal Conteúdo carimbado
	 * @param tipo Reservado (sempre 0)
	 * @param certReq true se o certificado da carimbadora deve estar no carimbo
	 */
	public Carimbo(InputStream resposta, byte[] conteudoOriginal, int tipo, boolean certReq) throws ExcecaoCarimboInvalido,
			ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado {
		this(ler(resposta), conteudoOriginal, certReq, true);
		if (conteudoOriginal != null && token != null) {
			try {
				byte[] carimbado = getTSTInfo().getHash();
				if (!Arrays.equals(carimbado, conteudoOriginal)
						&& !Arrays.equals(carimbado, X509Util.calcularHash(getTSTInfo().getAlgoritmoHash(), conteudoOriginal))) {
					throw new ExcecaoCarimboAssinaturaInvalida("O carimbo não corresponde ao conteúdo original");
				}
			} catch (ExcecaoCarimboAssinaturaInvalida e) {
				throw e;
			} catch (Exception e) {
				throw new ExcecaoCarimboTSTInfoInvalido("Algoritmo de hash do carimbo não suportado", e);
			}
		}
		if (conteudoOriginal != null && token == null && cms != null
				&& !Arrays.equals((byte[]) cms.getSignedContent().getContent(), conteudoOriginal)) {
			throw new ExcecaoCarimboAssinaturaInvalida("O carimbo não corresponde ao conteúdo original");
		}
		this.assinatura = bytes;
	}

	/**
	 * Lê um token (SignedData) e exige o certificado da carimbadora, conferindo a assinatura.
	 * 
	 * @param token Token do carimbo (ou resposta da carimbadora)
	 */
	public Carimbo(byte[] token) throws ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida,
			ExcecaoCarimboSemCertificado {
		this(token, null, true, true);
	}

	private Carimbo(byte[] dados, byte[] conteudo, boolean certReq, boolean verificar) throws ExcecaoCarimboInvalido,
			ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado {
		ContentInfo conteudoToken;
		try {
			ASN1Sequence sequencia = ASN1Sequence.getInstance(ASN1Object.fromByteArray(dados));
			if (sequencia.getObjectAt(0) instanceof DERObjectIdentifier) {
				conteudoToken = ContentInfo.getInstance(sequencia);
			} else {
				TimeStampResp resposta = TimeStampResp.getInstance(sequencia);
				lerStatus(resposta.getStatus());
				conteudoToken = resposta.getTimeStampToken();
			}
			if (conteudoToken == null) {
				return;
			}
			CMSSignedData lido = new CMSSignedData(conteudoToken);
			if (conteudo != null && lido.getSignedContent() == null) {
				lido = new CMSSignedData(new CMSProcessableByteArray(conteudo), conteudoToken);
			}
			this.bytes = lido.getEncoded();
		} catch (Exception e) {
			throw new ExcecaoCarimboInvalido("Carimbo do tempo inválido", e);
		}
		abrir(conteudo != null);
		this.certificado = certificadoDoToken();
		if (certificado == null && certReq) {
			throw new ExcecaoCarimboSemCertificado("O carimbo não traz o certificado da carimbadora");
		}
		if (certificado != null && verificar && !verificaAssinatura()) {
			throw new ExcecaoCarimboAssinaturaInvalida("A assinatura da carimbadora não confere");
		}
	}

	private void lerStatus(PKIStatusInfo status) {
		this.statusPKI = Integer.valueOf(status.getStatus().intValue());
		if (status.getFailInfo() != null) {
			this.falhaPKI = new PKIFailureInfo(status.getFailInfo()).intValue();
		}
		PKIFreeText texto = status.getStatusString();
		if (texto != null && texto.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < texto.size(); i++) {
				sb.append(i > 0 ? "; " : "").append(texto.getStringAt(i).getString());
			}
			this.textoStatusPKI = sb.toString();
		}
	}

	/**
	 * Decodifica {@link #bytes}: o SignedData, o assinante e, se o conteúdo for um TSTInfo, o token.
	 * Só um SignedData destacado junto ao conteúdo original pode vir sem TSTInfo.
	 */
	private void abrir(boolean semTSTInfoPermitido) throws ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido {
		try {
			cms = new CMSSignedData(bytes);
			assinante = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		} catch (Exception e) {
			throw new ExcecaoCarimboInvalido("Carimbo do tempo sem assinante", e);
		}
		if (PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(cms.getSignedContentTypeOID())) {
			try {
				token = new TimeStampToken(cms);
			} catch (Exception e) {
				throw new ExcecaoCarimboTSTInfoInvalido("TSTInfo do carimbo inválido", e);
			}
		} else if (!semTSTInfoPermitido) {
			throw new ExcecaoCarimboTSTInfoInvalido("O carimbo não contém um TSTInfo");
		}
	}

	private void readObject(ObjectInputStream entrada) throws IOException, ClassNotFoundException {
		entrada.defaultReadObject();
		if (bytes != null) {
			try {
				abrir(true);
			} catch (ExcecaoCarimbo e) {
				throw new IOException(e);
			}
		}
	}

	private static byte[] ler(InputStream resposta) throws ExcecaoCarimboInvalido {
		try {
			return IOUtils.toByteArray(resposta);
		} catch (Exception e) {
			throw new ExcecaoCarimboInvalido("Não foi possível ler o carimbo", e);
		}
	}

	private X509Certificado certificadoDoToken() {
		try {
			Collection<?> certificados = cms.getCertificates().getMatches(assinante.getSID());
			if (certificados.isEmpty()) {
				return null;
			}
			return new X509Certificado(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certificados.iterator().next()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lê o carimbo do atributo não assinado id-aa-signatureTimeStampToken de uma assinatura CMS, sem
	 * conferir a assinatura (use {@link #verificaAssinatura()}).
	 * 
	 * @param atributo Atributo com o token
	 * @return Carimbo lido
	 * @throws ExcecaoCarimboInvalido O atributo não contém um carimbo válido
	 */
	public static Carimbo getInstance(Attribute atributo) throws ExcecaoCarimboInvalido {
		try {
			return getInstance(atributo.getAttrValues().getObjectAt(0).getDERObject().getEncoded());
		} catch (IOException e) {
			throw new ExcecaoCarimboInvalido("Atributo de carimbo inválido", e);
		}
	}

	/**
	 * Lê o carimbo de um token (ou resposta), sem exigir o certificado nem conferir a assinatura.
	 * 
	 * @param token Token do carimbo
	 * @return Carimbo lido
	 * @throws ExcecaoCarimboInvalido Os bytes não são um carimbo válido
	 */
	public static Carimbo getInstance(byte[] token) throws ExcecaoCarimboInvalido {
		try {
			return new Carimbo(token, null, false, false);
		} catch (ExcecaoCarimboInvalido e) {
			throw e;
		} catch (ExcecaoCarimbo e) {
			throw new ExcecaoCarimboInvalido(e.getMessage(), e);
		}
	}

	/**
	 * @return Informações do carimbo, ou nulo numa resposta de recusa
	 */
	public TSTInfo getTSTInfo() {
		return token == null ? null : new TSTInfo(token.getTimeStampInfo().toTSTInfo());
	}

	/**
	 * @return Certificado da carimbadora (do token ou definido por
	 *         {@link #setCertificado(X509Certificado)}), ou nulo
	 */
	public X509Certificado getCertificado() {
		return certificado;
	}

	/**
	 * @param certificado Certificado da carimbadora, quando o token não o traz
	 * @throws ExcecaoCarimboAssinaturaInvalida A assinatura do carimbo não confere com o certificado
	 */
	public void setCertificado(X509Certificado certificado) throws ExcecaoCarimboAssinaturaInvalida {
		X509Certificado anterior = this.certificado;
		this.certificado = certificado;
		if (certificado != null && assinante != null && !verificaAssinatura()) {
			this.certificado = anterior;
			throw new ExcecaoCarimboAssinaturaInvalida("A assinatura da carimbadora não confere");
		}
	}

	/**
	 * @return Estado PKIStatus da resposta (0 concedido, 1 concedido com modificações, maior que 1
	 *         recusado); 0 se o carimbo veio sem a resposta
	 */
	public int getPKIStatusInfo() {
		return statusPKI == null ? 0 : statusPKI.intValue();
	}

	/**
	 * @return Bits de falha (PKIFailureInfo) da resposta, 0 se não houver
	 * @throws ExcecaoCarimboPKIStatusInfo O carimbo veio sem a resposta
	 */
	public int getPKIFailureInfo() throws ExcecaoCarimboPKIStatusInfo {
		semStatus();
		return falhaPKI;
	}

	/**
	 * @return Texto de estado da resposta ou, sem ele, a descrição das falhas indicadas
	 * @throws ExcecaoCarimboPKIStatusInfo O carimbo veio sem a resposta
	 */
	public String getPKIFailureInfoDescricao() throws ExcecaoCarimboPKIStatusInfo {
		semStatus();
		if (textoStatusPKI != null) {
			return textoStatusPKI;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FALHAS.length; i++) {
			if ((falhaPKI & FALHAS[i]) != 0) {
				sb.append(sb.length() > 0 ? "; " : "").append(DESCRICOES_FALHAS[i]);
			}
		}
		return sb.toString();
	}

	private void semStatus() throws ExcecaoCarimboPKIStatusInfo {
		if (statusPKI == null) {
			throw new ExcecaoCarimboPKIStatusInfo("O carimbo não traz a informação de estado da resposta");
		}
	}

	/**
	 * Confere o hash do conteúdo original com o hash carimbado.
	 * 
	 * @param hash Hash do conteúdo original
	 * @throws ExcecaoCarimboHashDiferente Os hashes diferem
	 * @throws ExcecaoCarimboTSTInfoInvalido O carimbo não tem TSTInfo
	 */
	public void verificarHashConteudoOriginal(byte[] hash) throws ExcecaoCarimboHashDiferente, ExcecaoCarimboTSTInfoInvalido {
		if (token == null) {
			throw new ExcecaoCarimboTSTInfoInvalido("O carimbo não contém um TSTInfo");
		}
		if (!Arrays.equals(hash, token.getTimeStampInfo().getMessageImprintDigest())) {
			throw new ExcecaoCarimboHashDiferente("O hash do conteúdo original difere do hash carimbado");
		}
	}

	/**
	 * @return true se o certificado da carimbadora tem o uso estendido id-kp-timeStamping
	 */
	public boolean possuiOIDTimeStamp() {
		try {
			List<String> usos = certificado.getX509Certificate().getExtendedKeyUsage();
			return usos != null && usos.contains(OID_TIMESTAMPING);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true se a assinatura do carimbo confere com o certificado da carimbadora
	 */
	public boolean verificaAssinatura() {
		if (certificado == null || assinante == null) {
			return false;
		}
		try {
			X509Certificate cert = certificado.getX509Certificate();
			return assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return Data do carimbo (genTime), ou nula numa resposta de recusa
	 */
	public Date getDataCarimbo() {
		return token == null ? null : token.getTimeStampInfo().getGenTime();
	}

	/**
	 * @return Algoritmo de hash da assinatura da carimbadora
	 */
	public AlgoritmoHash getAlgHash() {
		return assinante == null ? null : AlgoritmoHash.getAlgoritmo(assinante.getDigestAlgOID());
	}

	/**
	 * @return Algoritmo da assinatura da carimbadora (para RSA, combinado com o hash)
	 */
	public AlgoritmoCifragem getAlgCifragem() {
		if (assinante == null) {
			return null;
		}
		AlgoritmoCifragem algoritmo = AlgoritmoCifragem.getAlgoritmo(assinante.getEncryptionAlgOID());
		if (algoritmo == AlgoritmoCifragem.RSA_ENCRYPTION) {
			for (AlgoritmoCifragem comHash : AlgoritmoCifragem.values()) {
				if (comHash.getAlgoritmoHash() == getAlgHash() && comHash.name().endsWith("_RSA_ENCRYPTION")) {
					return comHash;
				}
			}
		}
		return algoritmo;
	}

	/**
	 * @return Hash do certificado da carimbadora informado no atributo assinado signingCertificate
	 *         (v1 ou v2), ou nulo
	 */
	public byte[] getHashCertificado() {
		AttributeTable atributos = assinante == null ? null : assinante.getSignedAttributes();
		if (atributos == null) {
			return null;
		}
		Attribute v1 = atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		if (v1 != null) {
			return SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0].getCertHash();
		}
		Attribute v2 = atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		if (v2 != null) {
			return SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0].getCertHash();
		}
		return null;
	}

	/**
	 * @return SignedData com o conteúdo original, montado pelo construtor do modo destacado
	 */
	public byte[] getAssinatura() {
		return assinatura;
	}

	/**
	 * @return Token (SignedData) codificado, ou nulo numa resposta de recusa
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Ordena pela data do carimbo; carimbos sem data vêm antes.
	 */
	public int compareTo(Carimbo outro) {
		Date data = getDataCarimbo();
		Date outra = outro.getDataCarimbo();
		if (data == null || outra == null) {
			return data == null ? (outra == null ? 0 : -1) : 1;
		}
		return data.compareTo(outra);
	}
}
