package br.com.seldetra.x509.lcr.excecoes;

/**
 * Exceção lançada quando a LCR não pode ser decodificada ou validada.
 */
public class ExcecaoLCRInvalida extends ExcecaoLCR {

	private static final long serialVersionUID = 1L;

	public ExcecaoLCRInvalida(String mensagem) {
		super(mensagem);
	}

	public ExcecaoLCRInvalida(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
