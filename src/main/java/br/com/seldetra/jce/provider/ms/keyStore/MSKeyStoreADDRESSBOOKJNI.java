package br.com.seldetra.jce.provider.ms.keyStore;

/**
 * KeyStore do repositório "ADDRESSBOOK" do Microsoft CAPI (certificados de outras pessoas).
 */
public final class MSKeyStoreADDRESSBOOKJNI extends MSKeyStoreJNIAbstract {

	public MSKeyStoreADDRESSBOOKJNI() {
		super("ADDRESSBOOK");
	}
}
