package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * Instala o provedor SUN quando ele falta, o mesmo que ProvedorCertPath.
 */
public final class f {

	/** @see ProvedorCertPath#instalar() */
	public static void a() {
		ProvedorCertPath.instalar();
	}
}
