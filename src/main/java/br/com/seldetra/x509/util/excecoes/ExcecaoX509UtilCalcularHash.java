package br.com.seldetra.x509.util.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção lançada quando o hash não pode ser calculado.
 */
public class ExcecaoX509UtilCalcularHash extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoX509UtilCalcularHash(String mensagem) {
		super(mensagem);
	}

	public ExcecaoX509UtilCalcularHash(Throwable causa) {
		super(causa);
	}
}
