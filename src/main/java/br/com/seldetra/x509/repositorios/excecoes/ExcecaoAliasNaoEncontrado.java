package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando o alias procurado não existe no repositório.
 */
public class ExcecaoAliasNaoEncontrado extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoAliasNaoEncontrado() {
		super();
	}

	public ExcecaoAliasNaoEncontrado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoAliasNaoEncontrado(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
