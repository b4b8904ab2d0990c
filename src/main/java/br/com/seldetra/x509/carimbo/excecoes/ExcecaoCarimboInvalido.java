package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando a resposta ou o token do carimbo do tempo não pode ser decodificado.
 */
public class ExcecaoCarimboInvalido extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboInvalido(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
