/*
 * Holds the certificate chain, the CRLs and the hash algorithm to be added to a CMS. It does no
 * checks of its own: each setter stores the reference it is given, and each getter returns that
 * same reference.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.x509.util.AlgoritmoHash;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Classe com todos os dados para montar a cadeia e LCRs que serão adicionadas a
 * um CMS
 * 
 */
public final class DadosCadeiaLCR {

	/**
	 * These fields are public, so callers can assign them directly without going through the
	 * setters. Any null, empty or duplicate entries are kept exactly as given.
	 */
	public Collection<X509Certificate> certificados;

	public Collection<X509CRL> lcrs;

	public AlgoritmoHash algoritmoHash;

	public final void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}
	
	public final void setLCRs(Collection<X509CRL>lcrs) {
		this.lcrs = lcrs;
	}

	public final Collection<X509Certificate> getCertificados() {
		return certificados;
	}

	public final void setCertificados(Collection<X509Certificate> cadeia) {
		this.certificados = cadeia;
	}

	public final Collection<X509CRL> getLCRs() {
		return lcrs;
	}

	public final AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}

}
