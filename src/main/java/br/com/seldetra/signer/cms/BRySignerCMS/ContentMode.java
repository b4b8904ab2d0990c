/*
 * Three content modes; copyValues returns a fresh array of them and fromName resolves an exact
 * constant name.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

/**
 * Modos de definicao de conteudo
 */
public enum ContentMode {
	
	CONTEUDO,
	
	CONTEUDO_POR_HASH,
	
	HASH;
	
	public static ContentMode[] copyValues() {
		return (ContentMode[]) values().clone();
	}

	private static ContentMode fromName(String name) {
		return Enum.valueOf(ContentMode.class, name);
	}
}
