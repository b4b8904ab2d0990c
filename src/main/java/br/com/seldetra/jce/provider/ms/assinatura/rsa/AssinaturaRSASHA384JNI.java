package br.com.seldetra.jce.provider.ms.assinatura.rsa;

/**
 * Assinatura RSA SHA384 utilizando biblioteca nativa JNI.
 */
public final class AssinaturaRSASHA384JNI extends AssinaturaRSAJNIAbstract {

	public AssinaturaRSASHA384JNI() {

		// Hash name for the native code. The provider maps SHA384withRSA to this class.
		super("SHA384");

	}

}
