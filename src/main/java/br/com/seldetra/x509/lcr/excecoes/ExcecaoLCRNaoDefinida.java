package br.com.seldetra.x509.lcr.excecoes;

/**
 * Exceção lançada quando a LCR está vazia, nula ou não foi informada.
 */
public class ExcecaoLCRNaoDefinida extends ExcecaoLCR {

	private static final long serialVersionUID = 1L;

	public ExcecaoLCRNaoDefinida(String mensagem) {
		super(mensagem);
	}

	public ExcecaoLCRNaoDefinida(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
