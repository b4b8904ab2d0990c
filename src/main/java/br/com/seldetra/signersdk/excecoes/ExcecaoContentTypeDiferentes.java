package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando os tipos de conteúdo das assinaturas são diferentes.
 */
public class ExcecaoContentTypeDiferentes extends ExcecaoCMS {
	private static final long serialVersionUID = 11127218452L;

	private static final String MENSAGEM_PADRAO2 = "Tipos de conteúdo das assinaturas diferentes";

	public ExcecaoContentTypeDiferentes() {
		super(MENSAGEM_PADRAO2);
	}
}
