package br.com.seldetra.x509.lcr.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção base das operações com Listas de Certificados Revogados (LCR).
 */
public class ExcecaoLCR extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoLCR(String mensagem) {
		super(mensagem);
	}

	public ExcecaoLCR(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoLCR(Throwable causa) {
		super(causa);
	}
}
