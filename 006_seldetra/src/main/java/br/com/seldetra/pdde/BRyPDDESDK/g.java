package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * Instala o provedor SunJSSE quando ele falta, o mesmo que ProvedorSunJSSE.
 */
public final class g {

	/** @see ProvedorSunJSSE#instalar() */
	public static void a() {
		ProvedorSunJSSE.instalar();
	}
}
