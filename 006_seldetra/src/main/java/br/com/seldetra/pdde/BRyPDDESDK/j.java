package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoArquivoPDDEInvalido;

/**
 * Lê o arquivo .pdde, o mesmo que LeitorPDDE.lerArquivoPDDE.
 */
public final class j {

	/** @see LeitorPDDE#lerArquivoPDDE(String) */
	public static e a(String arquivoPDDE) throws ExcecaoArquivoPDDEInvalido {
		return LeitorPDDE.lerArquivoPDDE(arquivoPDDE);
	}
}
