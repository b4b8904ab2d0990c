package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando o KeyStore do repositório não pode ser carregado.
 */
public class ExcecaoCarregandoKeyStore extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarregandoKeyStore(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarregandoKeyStore(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
