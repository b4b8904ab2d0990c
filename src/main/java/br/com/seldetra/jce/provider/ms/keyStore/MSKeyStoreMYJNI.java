package br.com.seldetra.jce.provider.ms.keyStore;

/**
 * KeyStore do repositório "MY" do Microsoft CAPI (certificados pessoais, com chave privada).
 */
public final class MSKeyStoreMYJNI extends MSKeyStoreJNIAbstract {

	public MSKeyStoreMYJNI() {
		super("MY");
	}
}
