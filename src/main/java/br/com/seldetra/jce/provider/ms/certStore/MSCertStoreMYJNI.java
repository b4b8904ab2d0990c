package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * Representa um repositório CertStore para pesquisar certificados em MY.
 * 
 */

public final class MSCertStoreMYJNI extends MSCertStoreJNIAbstract {

	/**
	 * Binds this store to the name MY; params is passed on but never read.
	 */
	public MSCertStoreMYJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super("MY", params);
	}
}
