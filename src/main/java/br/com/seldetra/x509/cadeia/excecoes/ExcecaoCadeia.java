package br.com.seldetra.x509.cadeia.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção lançada quando a cadeia de certificação não pode ser montada ou verificada.
 */
public class ExcecaoCadeia extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoCadeia() {
		super();
	}

	public ExcecaoCadeia(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCadeia(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoCadeia(Throwable causa) {
		super(causa);
	}
}
