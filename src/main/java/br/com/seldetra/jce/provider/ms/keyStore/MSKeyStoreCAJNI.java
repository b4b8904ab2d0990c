package br.com.seldetra.jce.provider.ms.keyStore;

/**
 * KeyStore do repositório "CA" do Microsoft CAPI (certificados das autoridades certificadoras intermediárias).
 */
public final class MSKeyStoreCAJNI extends MSKeyStoreJNIAbstract {

	public MSKeyStoreCAJNI() {
		super("CA");
	}
}
