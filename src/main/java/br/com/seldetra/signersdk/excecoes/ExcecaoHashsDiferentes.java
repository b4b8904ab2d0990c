package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando os resumos (messageDigest) das assinaturas são diferentes.
 */
public class ExcecaoHashsDiferentes extends ExcecaoCMS {
	private static final long serialVersionUID = 21001601644102L;

	private static final String MENSAGEM_PADRAO2 = "Hashes das assinaturas diferentes";

	public ExcecaoHashsDiferentes() {
		super(MENSAGEM_PADRAO2);
	}
}
