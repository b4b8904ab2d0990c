package br.com.seldetra.x509.certificado.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.Collection;

/**
 * Cache de certificados em memória. A chave de cada certificado é o identificador da chave do
 * titular (SKI), que é o identificador da chave da autoridade (AKI) dos certificados que ele
 * emitiu; sem SKI, a chave é o hash do certificado.
 */
public class CacheX509CertificadoEmMemoria extends CacheEmMemoria<String, X509Certificado> {

	public CacheX509CertificadoEmMemoria() {
		super();
	}

	/**
	 * @param certificados Certificados a colocar no cache; não pode ser nulo
	 */
	public CacheX509CertificadoEmMemoria(Collection<X509Certificado> certificados) {
		super();
		for (X509Certificado certificado : certificados) {
			this.put(getChave(certificado), certificado);
		}
	}

	/**
	 * @return Chave do certificado nos caches de certificados
	 */
	static String getChave(X509Certificado certificado) {
		String chave = certificado.getChaveDeEntidade();
		return chave != null ? chave : certificado.getHashCertificadoString();
	}
}
