package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando o repositório pedido não existe no sistema operacional em uso.
 */
public class ExcecaoSistemaOperacionalNaoSuportado extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoSistemaOperacionalNaoSuportado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoSistemaOperacionalNaoSuportado(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
