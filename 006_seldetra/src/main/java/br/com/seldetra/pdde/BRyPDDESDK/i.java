package br.com.seldetra.pdde.BRyPDDESDK;

import java.io.IOException;

/**
 * Monta o arquivo .pdde (zip com cabeçalho), o mesmo que UtilZip.compactar.
 */
public final class i {

	/** @see UtilZip#compactar(String[], String, String) */
	public static void a(String[] arquivos, String destino, String cabecalho) throws IOException {
		UtilZip.compactar(arquivos, destino, cabecalho);
	}
}
