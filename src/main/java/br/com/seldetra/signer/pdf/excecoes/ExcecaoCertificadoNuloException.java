package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um certificado nulo informado.
 */
public class ExcecaoCertificadoNuloException extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Certificado informado é nulo";
	private static final long erro = -40033;

	public ExcecaoCertificadoNuloException() {
		super(mensagem, erro);
	}

}
