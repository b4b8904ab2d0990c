package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando o TSTInfo do carimbo do tempo está ausente ou mal formado.
 */
public class ExcecaoCarimboTSTInfoInvalido extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboTSTInfoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarimboTSTInfoInvalido(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
