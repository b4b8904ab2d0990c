package br.com.seldetra.x509.excecoes;

/**
 * Exceção base das operações com certificados, LCRs, carimbos e repositórios X.509.
 */
public class ExcecaoX509 extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoX509() {
		super();
	}

	public ExcecaoX509(String mensagem) {
		super(mensagem);
	}

	public ExcecaoX509(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoX509(Throwable causa) {
		super(causa);
	}
}
