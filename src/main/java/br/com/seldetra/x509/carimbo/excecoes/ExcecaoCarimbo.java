package br.com.seldetra.x509.carimbo.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção base das operações com carimbos do tempo (RFC 3161).
 */
public class ExcecaoCarimbo extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimbo(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarimbo(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoCarimbo(Throwable causa) {
		super(causa);
	}
}
