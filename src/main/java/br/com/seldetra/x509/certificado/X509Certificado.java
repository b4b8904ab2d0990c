package br.com.seldetra.x509.certificado;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Certificado X.509, com o alias que ele tem no repositório de onde veio (ou nulo). Dois objetos
 * são iguais quando guardam o mesmo certificado, seja qual for o alias.
 */
public class X509Certificado implements Serializable {

	private static final long serialVersionUID = 1L;

	private final X509Certificate certificado;

	private final String alias;

	private final X509DistinguishedName assunto;

	private final X509DistinguishedName emissor;

	/**
	 * @param certificado Certificado X.509
	 */
	public X509Certificado(Certificate certificado) {
		this(certificado, null);
	}

	/**
	 * @param certificado Certificado X.509
	 * @param alias Alias do certificado no repositório
	 */
	public X509Certificado(Certificate certificado, String alias) {
		this.certificado = (X509Certificate) certificado;
		this.alias = alias;
		this.assunto = X509DistinguishedName.de(this.certificado.getSubjectX500Principal());
		this.emissor = X509DistinguishedName.de(this.certificado.getIssuerX500Principal());
	}

	/**
	 * @param certificado Certificado X.509
	 */
	public X509Certificado(X509Certificate certificado) {
		this(certificado, null);
	}

	/**
	 * Cópia de outro certificado, com o mesmo alias.
	 * 
	 * @param certificado Certificado a copiar
	 */
	public X509Certificado(X509Certificado certificado) {
		this(certificado.certificado, certificado.alias);
	}

	/**
	 * @param certificado Certificado codificado em DER (ou PEM)
	 * @throws ExcecaoCertificadoInvalido Se os bytes não formarem um certificado X.509
	 */
	public X509Certificado(byte[] certificado) throws ExcecaoCertificadoInvalido {
		this(ler(new ByteArrayInputStream(certificado)));
	}

	/**
	 * @param caminho Caminho do arquivo do certificado (DER ou PEM)
	 * @throws ExcecaoArquivoInexistente Se o arquivo não existir
	 * @throws ExcecaoCertificadoInvalido Se o arquivo não contiver um certificado X.509
	 */
	public X509Certificado(String caminho) throws ExcecaoArquivoInexistente, ExcecaoCertificadoInvalido {
		this(ler(caminho));
	}

	private static Certificate ler(String caminho) throws ExcecaoArquivoInexistente, ExcecaoCertificadoInvalido {
		File arquivo = new File(caminho);
		if (!arquivo.isFile()) {
			throw new ExcecaoArquivoInexistente("Arquivo de certificado inexistente: " + caminho);
		}
		try {
			InputStream entrada = new FileInputStream(arquivo);
			try {
				return ler(entrada);
			} finally {
				entrada.close();
			}
		} catch (IOException e) {
			throw new ExcecaoCertificadoInvalido("Erro ao ler o certificado " + caminho, e);
		}
	}

	private static Certificate ler(InputStream entrada) throws ExcecaoCertificadoInvalido {
		try {
			Certificate lido = CertificateFactory.getInstance("X.509").generateCertificate(entrada);
			if (lido == null) {
				throw new ExcecaoCertificadoInvalido("Nenhum certificado nos dados");
			}
			return lido;
		} catch (CertificateException e) {
			throw new ExcecaoCertificadoInvalido("Certificado inválido: " + e.getMessage(), e);
		}
	}

	/** @return O certificado X.509 */
	public X509Certificate getX509Certificate() {
		return certificado;
	}

	/** @return O certificado codificado em DER */
	public byte[] getEncoded() {
		try {
			return certificado.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return Alias do certificado no repositório, ou nulo */
	public String getAlias() {
		return alias;
	}

	/** @return DN do titular no formato RFC 2253 */
	public String getAssunto() {
		return certificado.getSubjectX500Principal().getName();
	}

	/** @return DN do titular */
	X509DistinguishedName getX509AssuntoDN() {
		return assunto;
	}

	/** @return CN do titular, ou nulo */
	public String getAssuntoCN() {
		return assunto.getCN();
	}

	/** @return Organização (O) do titular, ou nulo */
	public String getAssuntoO() {
		return assunto.getO();
	}

	/** @return Todas as OUs do titular, unidas por ", ", ou nulo */
	public String getAssuntoOUFormatado() {
		return assunto.getOUFormatado();
	}

	/** @return Localidade (L) do titular, ou nulo */
	public String getAssuntoL() {
		return assunto.getL();
	}

	/** @return Estado (ST) do titular, ou nulo */
	public String getAssuntoST() {
		return assunto.getST();
	}

	/** @return País (C) do titular, ou nulo */
	public String getAssuntoC() {
		return assunto.getC();
	}

	/** @return E-mail do DN do titular, ou nulo */
	public String getAssuntoE() {
		return assunto.getE();
	}

	/** @return DN do emissor no formato RFC 2253 */
	public String getEmissor() {
		return certificado.getIssuerX500Principal().getName();
	}

	/** @return DN do emissor */
	public X509DistinguishedName getX509EmissorDN() {
		return emissor;
	}

	/** @return Número de série */
	public BigInteger getNumeroSerial() {
		return certificado.getSerialNumber();
	}

	/** @return Início da validade */
	public Date getDataInicio() {
		return certificado.getNotBefore();
	}

	/** @return Fim da validade */
	public Date getDataTermino() {
		return certificado.getNotAfter();
	}

	/**
	 * @return SHA-1 do certificado codificado, em hexadecimal maiúsculo (o formato das listas de
	 *         raízes confiáveis da configuração)
	 */
	public String getHashCertificadoString() {
		try {
			return X509Util.calcularHashString(AlgoritmoHash.SHA1, getEncoded()).toUpperCase();
		} catch (ExcecaoX509UtilCalcularHash e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return Identificador da chave da autoridade (AKI) em hexadecimal minúsculo, ou nulo se o
	 *         certificado não o tiver
	 */
	public String getChaveDaAutoridade() {
		ASN1Object valor = extensao(X509Extension.authorityKeyIdentifier.getId());
		return valor == null ? null : X509Util.toHexString(AuthorityKeyIdentifier.getInstance(valor).getKeyIdentifier());
	}

	/**
	 * @return Identificador da chave do titular (SKI) em hexadecimal minúsculo, ou nulo se o
	 *         certificado não o tiver
	 */
	public String getChaveDeEntidade() {
		ASN1Object valor = extensao(X509Extension.subjectKeyIdentifier.getId());
		return valor == null ? null : X509Util.toHexString(SubjectKeyIdentifier.getInstance(valor).getKeyIdentifier());
	}

	/** @return Quantidade de URLs de pontos de distribuição de LCR */
	public int getQuantidadePontosDeDistribuicaoLCR() {
		return getPontosDeDistribuicaoLCR().size();
	}

	/**
	 * @param indice Posição da URL, de 0 a getQuantidadePontosDeDistribuicaoLCR() - 1
	 * @return URL do ponto de distribuição de LCR
	 */
	public String getPontoDeDistribuicaoLCR(int indice) {
		return getPontosDeDistribuicaoLCR().get(indice);
	}

	private List<String> getPontosDeDistribuicaoLCR() {
		List<String> urls = new ArrayList<String>();
		ASN1Object valor = extensao(X509Extension.cRLDistributionPoints.getId());
		if (valor != null) {
			for (DistributionPoint ponto : CRLDistPoint.getInstance(valor).getDistributionPoints()) {
				DistributionPointName nome = ponto.getDistributionPoint();
				if (nome != null && nome.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName geral : GeneralNames.getInstance(nome.getName()).getNames()) {
						if (geral.getTagNo() == GeneralName.uniformResourceIdentifier) {
							urls.add(DERIA5String.getInstance(geral.getName()).getString());
						}
					}
				}
			}
		}
		return urls;
	}

	/**
	 * @return Valor decodificado da extensão, ou nulo se ela não existir
	 */
	ASN1Object extensao(String oid) {
		byte[] valor = certificado.getExtensionValue(oid);
		if (valor == null) {
			return null;
		}
		try {
			return X509ExtensionUtil.fromExtensionValue(valor);
		} catch (IOException e) {
			throw new IllegalArgumentException("Extensão " + oid + " mal formada", e);
		}
	}

	/** @return Tamanho da chave pública em bits (0 para um tipo de chave desconhecido) */
	public int getTamanhoChave() {
		PublicKey chave = certificado.getPublicKey();
		if (chave instanceof RSAPublicKey) {
			return ((RSAPublicKey) chave).getModulus().bitLength();
		} else if (chave instanceof ECPublicKey) {
			return ((ECPublicKey) chave).getParams().getOrder().bitLength();
		} else if (chave instanceof DSAPublicKey) {
			return ((DSAPublicKey) chave).getParams().getP().bitLength();
		}
		return 0;
	}

	/** @return OID do algoritmo com que o emissor assinou o certificado */
	public String getAlgoritmoDeAssinaturaOID() {
		return certificado.getSigAlgOID();
	}

	/**
	 * @return true se titular e emissor forem o mesmo nome e a assinatura conferir com a própria
	 *         chave do certificado
	 */
	public boolean isAutoAssinado() {
		if (!certificado.getSubjectX500Principal().equals(certificado.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificado.verify(certificado.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** @return true se o certificado não for de uma autoridade certificadora (sem CA em BasicConstraints) */
	public boolean isEntidadeFinal() {
		return certificado.getBasicConstraints() < 0;
	}

	/** Compara a codificação, para valer também entre implementações de provedores diferentes. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof X509Certificado && Arrays.equals(getEncoded(), ((X509Certificado) obj).getEncoded());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}
}
