package br.com.seldetra.comuns.net.excecoes;

/**
 * Tempo limite esgotado, conexao recusada ou erro na leitura da resposta.
 */
public class ExcecaoEstouroDeTempo extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoEstouroDeTempo() {
	}

	/**
	 * @param causa erro original
	 */
	public ExcecaoEstouroDeTempo(Throwable causa) {
		super(causa);
	}
}
