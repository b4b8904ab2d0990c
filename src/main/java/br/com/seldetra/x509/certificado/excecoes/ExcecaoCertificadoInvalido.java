package br.com.seldetra.x509.certificado.excecoes;

/**
 * Exceção lançada quando os dados não formam um certificado X.509 válido.
 */
public class ExcecaoCertificadoInvalido extends ExcecaoCertificado {

	private static final long serialVersionUID = 1L;

	public ExcecaoCertificadoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoInvalido(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
