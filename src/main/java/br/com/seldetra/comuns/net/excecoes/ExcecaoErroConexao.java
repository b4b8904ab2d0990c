package br.com.seldetra.comuns.net.excecoes;

/**
 * A conexao nao pode ser estabelecida.
 */
public class ExcecaoErroConexao extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param causa erro original
	 */
	public ExcecaoErroConexao(Throwable causa) {
		super(causa);
	}
}
