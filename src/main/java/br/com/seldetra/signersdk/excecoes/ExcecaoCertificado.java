package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando o certificado do signatário não pode ser obtido ou utilizado.
 */
public class ExcecaoCertificado extends ExcecaoCMS {
	private static final long serialVersionUID = 26196023080039L;

	private static final String MENSAGEM_PADRAO2 = "Erro no certificado do signatário";

	public ExcecaoCertificado(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
