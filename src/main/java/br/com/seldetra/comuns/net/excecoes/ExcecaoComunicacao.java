package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro na comunicacao com um servidor. Base das excecoes deste pacote.
 */
public class ExcecaoComunicacao extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoComunicacao() {
	}

	/**
	 * @param mensagem descricao do erro
	 */
	public ExcecaoComunicacao(String mensagem) {
		super(mensagem);
	}

	/**
	 * @param mensagem descricao do erro
	 * @param causa erro original
	 */
	public ExcecaoComunicacao(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	/**
	 * @param causa erro original
	 */
	public ExcecaoComunicacao(Throwable causa) {
		super(causa);
	}
}
