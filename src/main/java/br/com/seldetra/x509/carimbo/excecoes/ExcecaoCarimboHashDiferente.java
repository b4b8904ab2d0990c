package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando o hash do conteúdo original difere do hash contido no carimbo.
 */
public class ExcecaoCarimboHashDiferente extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboHashDiferente(String mensagem) {
		super(mensagem);
	}
}
