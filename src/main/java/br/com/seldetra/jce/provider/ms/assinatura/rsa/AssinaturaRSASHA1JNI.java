package br.com.seldetra.jce.provider.ms.assinatura.rsa;

/**
 * Assinatura RSA SHA1 utilizando biblioteca nativa JNI.
 */
public final class AssinaturaRSASHA1JNI extends AssinaturaRSAJNIAbstract {

	public AssinaturaRSASHA1JNI() {

		// Hash name for the native code. The provider maps SHA1withRSA to this class.
		super("SHA1");

	}

}
