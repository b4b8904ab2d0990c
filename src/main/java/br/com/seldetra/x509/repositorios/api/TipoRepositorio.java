package br.com.seldetra.x509.repositorios.api;

/**
 * Repositórios que {@link RepositorioLocator} sabe carregar.
 */
public enum TipoRepositorio {
	/** Repositório de certificados do Windows. */
	WINDOWS,
	/** Banco de certificados (NSS) do perfil do Firefox. */
	MOZILLA
}
