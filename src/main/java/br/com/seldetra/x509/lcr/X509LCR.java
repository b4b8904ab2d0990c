package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Lista de Certificados Revogados (LCR) X.509, com os dados usados para associá-la aos certificados.
 */
public class X509LCR {

	private final X509CRL x509crl;

	/**
	 * Lê a LCR de um arquivo (DER ou PEM).
	 * 
	 * @param caminhoArquivo Caminho do arquivo da LCR
	 * @throws ExcecaoLCRNaoDefinida Caminho nulo ou arquivo vazio
	 * @throws ExcecaoLCRInvalida Conteúdo que não é uma LCR
	 * @throws ExcecaoLCRCaminhoInvalido Arquivo inexistente ou ilegível
	 */
	public X509LCR(String caminhoArquivo) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida, ExcecaoLCRCaminhoInvalido {
		this.x509crl = decodificar(lerArquivo(caminhoArquivo));
	}

	/**
	 * Lê a LCR de um stream (DER ou PEM).
	 * 
	 * @param stream Stream com a LCR
	 * @throws ExcecaoLCRNaoDefinida Stream nulo ou vazio
	 * @throws ExcecaoLCRInvalida Conteúdo que não é uma LCR
	 */
	public X509LCR(InputStream stream) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida {
		if (stream == null) {
			throw new ExcecaoLCRNaoDefinida("LCR nula");
		}
		try {
			this.x509crl = decodificar(IOUtils.toByteArray(stream));
		} catch (IOException e) {
			throw new ExcecaoLCRInvalida("Erro ao ler a LCR", e);
		}
	}

	/**
	 * @param x509crl LCR já decodificada
	 * @throws ExcecaoLCRNaoDefinida LCR nula
	 */
	public X509LCR(X509CRL x509crl) throws ExcecaoLCRNaoDefinida {
		if (x509crl == null) {
			throw new ExcecaoLCRNaoDefinida("LCR nula");
		}
		this.x509crl = x509crl;
	}

	private static byte[] lerArquivo(String caminhoArquivo) throws ExcecaoLCRNaoDefinida, ExcecaoLCRCaminhoInvalido {
		if (caminhoArquivo == null || caminhoArquivo.length() == 0) {
			throw new ExcecaoLCRNaoDefinida("Caminho da LCR não informado");
		}
		File arquivo = new File(caminhoArquivo);
		if (!arquivo.isFile()) {
			throw new ExcecaoLCRCaminhoInvalido("Arquivo de LCR inexistente: " + caminhoArquivo);
		}
		InputStream stream = null;
		try {
			stream = new FileInputStream(arquivo);
			return IOUtils.toByteArray(stream);
		} catch (IOException e) {
			throw new ExcecaoLCRCaminhoInvalido("Não foi possível ler a LCR " + caminhoArquivo, e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	private static X509CRL decodificar(byte[] dados) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida {
		if (dados == null || dados.length == 0) {
			throw new ExcecaoLCRNaoDefinida("LCR vazia");
		}
		try {
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(dados));
			if (crl == null) {
				throw new ExcecaoLCRInvalida("O conteúdo não é uma LCR");
			}
			return crl;
		} catch (Exception e) {
			if (e instanceof ExcecaoLCRInvalida) {
				throw (ExcecaoLCRInvalida) e;
			}
			throw new ExcecaoLCRInvalida("Não foi possível decodificar a LCR", e);
		}
	}

	/**
	 * @return A LCR do Java
	 */
	public X509CRL getX509crl() {
		return x509crl;
	}

	/**
	 * Obtém o identificador da chave da autoridade emissora (extensão AuthorityKeyIdentifier), no
	 * mesmo formato de {@link X509Certificado#getChaveDaAutoridade()}.
	 * 
	 * @return Identificador em hexadecimal, ou nulo se a LCR não tiver a extensão
	 */
	public String getChaveDaAutoridade() {
		byte[] valor = x509crl.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		if (valor == null) {
			return null;
		}
		try {
			return X509Util.toHexString(AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(valor)).getKeyIdentifier());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Data de publicação (thisUpdate)
	 */
	public Date getDataPublicacao() {
		return x509crl.getThisUpdate();
	}

	/**
	 * @return Número da LCR (extensão CRLNumber), ou nulo se a LCR não tiver a extensão
	 */
	public BigInteger getNumeroLCR() {
		byte[] valor = x509crl.getExtensionValue(X509Extensions.CRLNumber.getId());
		if (valor == null) {
			return null;
		}
		try {
			return DERInteger.getInstance(X509ExtensionUtil.fromExtensionValue(valor)).getValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Nome do emissor da LCR
	 */
	public X509DistinguishedName getX509EmissorDN() {
		return new X509DistinguishedName(x509crl.getIssuerX500Principal().getName());
	}

	/**
	 * Verifica se esta LCR foi emitida pelo certificado informado: o emissor da LCR é o titular do
	 * certificado e a assinatura da LCR confere com a chave pública dele.
	 * 
	 * @param certificado Certificado da autoridade
	 * @return true se a LCR foi emitida pelo certificado
	 */
	public boolean isEmitida(X509Certificado certificado) {
		X509Certificate emissor = certificado.getX509Certificate();
		if (!x509crl.getIssuerX500Principal().equals(emissor.getSubjectX500Principal())) {
			return false;
		}
		try {
			x509crl.verify(emissor.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Verifica se a LCR ainda vale na data de verificação. Para um certificado que já expirou, vale a
	 * data de término dele, se for anterior.
	 * 
	 * @param dataVerificacao Data da verificação
	 * @param dataTerminoCertificado Fim da validade do certificado verificado (pode ser nulo)
	 * @throws ExcecaoLCRExpirada A próxima atualização da LCR é anterior à data
	 */
	public void isValida(Date dataVerificacao, Date dataTerminoCertificado) throws ExcecaoLCRExpirada {
		validar(x509crl, dataVerificacao, dataTerminoCertificado);
	}

	static void validar(X509CRL x509crl, Date dataVerificacao, Date dataTerminoCertificado) throws ExcecaoLCRExpirada {
		Date data = dataVerificacao == null ? new Date() : dataVerificacao;
		if (dataTerminoCertificado != null && dataTerminoCertificado.before(data)) {
			data = dataTerminoCertificado;
		}
		Date proxima = x509crl.getNextUpdate();
		if (proxima != null && proxima.before(data)) {
			throw new ExcecaoLCRExpirada("LCR de " + x509crl.getIssuerX500Principal().getName() + " expirada em " + proxima);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof X509LCR)) {
			return false;
		}
		return x509crl.equals(((X509LCR) obj).x509crl);
	}

	@Override
	public int hashCode() {
		return x509crl.hashCode();
	}
}
