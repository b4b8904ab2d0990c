package br.com.seldetra.x509.certificado.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção lançada na leitura ou no uso de um certificado.
 */
public class ExcecaoCertificado extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;

	public ExcecaoCertificado() {
		super();
	}

	public ExcecaoCertificado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificado(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
