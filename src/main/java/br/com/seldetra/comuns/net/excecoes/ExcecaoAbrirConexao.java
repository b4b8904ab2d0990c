package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao abrir a conexao: URL invalida, servidor inexistente ou resposta de erro do servidor.
 */
public class ExcecaoAbrirConexao extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mensagem descricao do erro
	 */
	public ExcecaoAbrirConexao(String mensagem) {
		super(mensagem);
	}

	/**
	 * @param mensagem descricao do erro
	 * @param causa erro original
	 */
	public ExcecaoAbrirConexao(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	/**
	 * @param causa erro original
	 */
	public ExcecaoAbrirConexao(Throwable causa) {
		super(causa);
	}

	/**
	 * @param causa erro original
	 * @param codigoResposta codigo HTTP da resposta (0 se nao houve resposta)
	 * @param mensagemResposta mensagem HTTP da resposta (pode ser nula)
	 */
	public ExcecaoAbrirConexao(Throwable causa, int codigoResposta, String mensagemResposta) {
		super("Resposta do servidor: " + codigoResposta + " " + mensagemResposta, causa);
	}
}
