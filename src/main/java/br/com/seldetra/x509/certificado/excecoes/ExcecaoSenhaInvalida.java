package br.com.seldetra.x509.certificado.excecoes;

/**
 * Exceção lançada quando a senha não abre o arquivo ou a chave.
 */
public class ExcecaoSenhaInvalida extends ExcecaoCertificado {

	private static final long serialVersionUID = 1L;

	public ExcecaoSenhaInvalida(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
