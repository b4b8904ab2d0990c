/*
 * Base exception of the repository package that the more specific repository exceptions extend. It
 * adds no state and only passes the message and cause to ExcecaoX509.
 */
package br.com.seldetra.x509.repositorios.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção lançada no acesso a um repositório de certificados.
 */
public class ExcecaoX509Repositorio extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoX509Repositorio() {
		super();
	}

	public ExcecaoX509Repositorio(String mensagem) {
		super(mensagem);
	}

	public ExcecaoX509Repositorio(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoX509Repositorio(Throwable causa) {
		super(causa);
	}
}
