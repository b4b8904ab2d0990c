package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando a assinatura da carimbadora sobre o carimbo do tempo não confere.
 */
public class ExcecaoCarimboAssinaturaInvalida extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboAssinaturaInvalida(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarimboAssinaturaInvalida(Throwable causa) {
		super(causa);
	}
}
