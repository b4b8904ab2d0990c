package br.com.seldetra.x509.cadeia;

import java.security.cert.Certificate;

/**
 * Elo de uma cadeia de certificação: guarda o certificado correspondente.
 */
public class CadeiaCertificacao {

	private final Certificate certificado;

	/**
	 * @param certificado Certificado deste elo da cadeia
	 */
	public CadeiaCertificacao(Certificate certificado) {
		this.certificado = certificado;
	}

	/**
	 * @return Certificado deste elo da cadeia
	 */
	public Certificate getCertificate() {
		return certificado;
	}
}
