package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando a chave privada de um alias não pode ser recuperada.
 */
public class ExcecaoChavePrivadaIrrecuperavel extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoChavePrivadaIrrecuperavel() {
		super();
	}

	public ExcecaoChavePrivadaIrrecuperavel(String mensagem) {
		super(mensagem);
	}

	public ExcecaoChavePrivadaIrrecuperavel(Throwable causa) {
		super(causa);
	}
}
