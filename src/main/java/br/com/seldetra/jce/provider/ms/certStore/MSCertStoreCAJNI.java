package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * Implementação da CertStoreSPI para leitura do armazenamento CA
 */
public final class MSCertStoreCAJNI extends MSCertStoreJNIAbstract {

	/**
	 * Construtor padrão.
	 * 
	 * @param params Parâmetro de inicialização.
	 * @throws InvalidAlgorithmParameterException
	 */
	public MSCertStoreCAJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		// Reads the store named CA; params is forwarded, but the base class never reads it.
		super("CA", params);
	}
}
