package br.com.seldetra.x509.repositorios.utils;

/**
 * Partes de um repositório de certificados (no Windows: MY, ADDRESSBOOK, CA e ROOT).
 */
public enum TipoRepositorioEnum {
	/** Certificados pessoais, com chave privada. */
	PESSOAL,
	/** Certificados de outras pessoas. */
	OUTROS,
	/** Autoridades certificadoras intermediárias. */
	AC,
	/** Autoridades certificadoras raiz. */
	RAIZ
}
