package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * CertStore para recuperar autoridades certificadoras raiz do
 * Microsoft CAPI
 * 
 */

public final class MSCertStoreROOTJNI extends MSCertStoreJNIAbstract {

	/**
	 * Construtor padrão.
	 * @param params CertStoreParameters
         * @throws InvalidAlgorithmParameterException
	 */
	public MSCertStoreROOTJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		// Reads the store named ROOT; params is forwarded, but the base class never reads it.
		super("ROOT", params);
	}
}
