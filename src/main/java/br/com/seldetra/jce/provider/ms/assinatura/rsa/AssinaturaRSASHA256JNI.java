package br.com.seldetra.jce.provider.ms.assinatura.rsa;

/**
 * Assinatura RSA SHA256 utilizando biblioteca nativa JNI.
 */
public final class AssinaturaRSASHA256JNI extends AssinaturaRSAJNIAbstract {

	public AssinaturaRSASHA256JNI() {
		
		// Hash name for the native code. The provider maps SHA256withRSA to this class.
		super("SHA256");
		
	}

}
