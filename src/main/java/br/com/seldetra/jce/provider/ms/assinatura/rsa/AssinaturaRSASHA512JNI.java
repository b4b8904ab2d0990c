package br.com.seldetra.jce.provider.ms.assinatura.rsa;

/**
 * Assinatura RSA SHA512 utilizando biblioteca nativa JNI.
 */
public final class AssinaturaRSASHA512JNI extends AssinaturaRSAJNIAbstract {

	public AssinaturaRSASHA512JNI() {
		
		// Hash name for the native code. The provider maps SHA512withRSA to this class.
		super("SHA512");
		
	}

}
