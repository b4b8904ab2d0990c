package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * Implementação da CertStoreSPI para leitura do armazenamento ADDRESSBOOK
 */
public final class MSCertStoreADDRESSBOOKJNI extends MSCertStoreJNIAbstract {

	/**
	 * Construtor padrão.
	 * 
	 * @param params Parâmetro de inicialização.
	 * @throws InvalidAlgorithmParameterException
	 */	
	public MSCertStoreADDRESSBOOKJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		// Fixes the store name used in every native call; params is forwarded, but the base class
		// never reads it.
		super("ADDRESSBOOK", params);
	}
}
