package br.com.seldetra.jce.provider.ms.keyStore;

/**
 * KeyStore do repositório "ROOT" do Microsoft CAPI (certificados das autoridades certificadoras raiz).
 */
public final class MSKeyStoreRootJNI extends MSKeyStoreJNIAbstract {

	public MSKeyStoreRootJNI() {
		super("ROOT");
	}
}
