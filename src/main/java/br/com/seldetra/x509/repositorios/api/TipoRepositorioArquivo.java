package br.com.seldetra.x509.repositorios.api;

/**
 * Formatos de arquivo de repositório, com o tipo de KeyStore do Java correspondente.
 */
public enum TipoRepositorioArquivo {
	PKCS12("PKCS12"),
	JKS("JKS");

	private final String tipoKeyStore;

	private TipoRepositorioArquivo(String tipoKeyStore) {
		this.tipoKeyStore = tipoKeyStore;
	}

	/** @return Tipo de KeyStore do Java */
	public String getTipoKeyStore() {
		return tipoKeyStore;
	}
}
