package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Lê de um diretório as LCRs dos certificados de uma cadeia. Os certificados do diretório da cadeia
 * (e o certificado principal e os emissores, se informados) servem para conferir a assinatura das LCRs.
 */
public class CRLReader {

	private final String caminhoLCR;

	private final String caminhoCadeia;

	private final X509Certificado certificadoPrincipal;

	private Date dataVerificacao;

	private final List<X509Certificate> emissoresConhecidos = new ArrayList<X509Certificate>();

	/**
	 * @param caminhoLCR Diretório das LCRs
	 * @param caminhoCadeia Diretório dos certificados da cadeia (pode ser nulo)
	 */
	public CRLReader(String caminhoLCR, String caminhoCadeia) {
		this(caminhoLCR, caminhoCadeia, null);
	}

	/**
	 * @param caminhoLCR Diretório das LCRs
	 * @param caminhoCadeia Diretório dos certificados da cadeia (pode ser nulo)
	 * @param certificadoPrincipal Certificado do assinante (pode ser nulo)
	 */
	public CRLReader(String caminhoLCR, String caminhoCadeia, X509Certificado certificadoPrincipal) {
		this.caminhoLCR = caminhoLCR;
		this.caminhoCadeia = caminhoCadeia;
		this.certificadoPrincipal = certificadoPrincipal;
	}

	/**
	 * @param dataVerificacao Data em que as LCRs devem valer (padrão: o momento da leitura)
	 */
	public void setDataVerificacao(Date dataVerificacao) {
		this.dataVerificacao = dataVerificacao;
	}

	/**
	 * @param emissores Certificados já conhecidos (a cadeia) que também servem para conferir a assinatura das LCRs
	 */
	public void addEmissores(Collection<X509Certificado> emissores) {
		for (X509Certificado emissor : emissores) {
			emissoresConhecidos.add(emissor.getX509Certificate());
		}
	}

	/**
	 * Obtém a LCR mais recente do diretório emitida pelo emissor do certificado.
	 * 
	 * @param certificado Certificado a verificar
	 * @return LCR do emissor, ou nulo se não houver nenhuma (ou se o certificado for auto-assinado)
	 * @throws ExcecaoLCRExpirada A LCR mais recente não vale mais na data de verificação
	 */
	public X509CRL getCRL(Certificate certificado) throws ExcecaoLCRExpirada {
		X509Certificate cert = (X509Certificate) certificado;
		if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			return null;
		}
		List<X509Certificate> emissores = new ArrayList<X509Certificate>();
		for (Object lido : ler(caminhoCadeia, false)) {
			emissores.add((X509Certificate) lido);
		}
		if (certificadoPrincipal != null) {
			emissores.add(certificadoPrincipal.getX509Certificate());
		}
		emissores.addAll(emissoresConhecidos);
		X509CRL melhor = null;
		for (Object lido : ler(caminhoLCR, true)) {
			X509CRL crl = (X509CRL) lido;
			if (crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) && assinadaPeloEmissor(crl, emissores)
					&& (melhor == null || crl.getThisUpdate().after(melhor.getThisUpdate()))) {
				melhor = crl;
			}
		}
		if (melhor != null) {
			X509LCR.validar(melhor, dataVerificacao, cert.getNotAfter());
		}
		return melhor;
	}

	/**
	 * A assinatura é conferida com o certificado do emissor, que precisa estar entre os conhecidos;
	 * sem ele, a LCR não é aceita.
	 */
	private static boolean assinadaPeloEmissor(X509CRL crl, List<X509Certificate> emissores) {
		for (X509Certificate emissor : emissores) {
			if (emissor.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
				try {
					crl.verify(emissor.getPublicKey());
					return true;
				} catch (Exception e) {
					// tenta o próximo certificado com o mesmo nome
				}
			}
		}
		return false;
	}

	/**
	 * Lê as LCRs (ou os certificados) dos arquivos do diretório; arquivos ilegíveis são ignorados.
	 */
	private static List<Object> ler(String caminho, boolean lcr) {
		List<Object> lidos = new ArrayList<Object>();
		File[] arquivos = caminho == null ? null : new File(caminho).listFiles();
		if (arquivos == null) {
			return lidos;
		}
		for (File arquivo : arquivos) {
			if (!arquivo.isFile()) {
				continue;
			}
			InputStream stream = null;
			try {
				stream = new FileInputStream(arquivo);
				CertificateFactory fabrica = CertificateFactory.getInstance("X.509");
				lidos.addAll(lcr ? fabrica.generateCRLs(stream) : fabrica.generateCertificates(stream));
			} catch (Exception e) {
				// não é uma LCR (ou certificado) legível
			} finally {
				IOUtils.closeQuietly(stream);
			}
		}
		return lidos;
	}
}
