package br.com.seldetra.x509.certificado;

import javax.security.auth.x500.X500Principal;

/**
 * Seletor de certificados para CertStore que recebe o DN do titular e do emissor como texto
 * (RFC 2253 ou RFC 1779) sem lançar IOException: um DN mal formado lança IllegalArgumentException.
 */
@SuppressWarnings("deprecation")
public class X509CertSelector extends java.security.cert.X509CertSelector {

	/**
	 * @param dn DN do titular procurado; nulo aceita qualquer titular
	 */
	@Override
	public void setSubject(String dn) {
		setSubject(dn == null ? null : new X500Principal(dn));
	}

	/**
	 * @param dn DN do emissor procurado; nulo aceita qualquer emissor
	 */
	@Override
	public void setIssuer(String dn) {
		setIssuer(dn == null ? null : new X500Principal(dn));
	}
}
