package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao ler ou enviar os dados da requisicao.
 */
public class ExcecaoEnvioDeDados extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mensagem descricao do erro
	 */
	public ExcecaoEnvioDeDados(String mensagem) {
		super(mensagem);
	}

	/**
	 * @param mensagem descricao do erro
	 * @param causa erro original
	 */
	public ExcecaoEnvioDeDados(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	/**
	 * @param causa erro original
	 */
	public ExcecaoEnvioDeDados(Throwable causa) {
		super(causa);
	}
}
