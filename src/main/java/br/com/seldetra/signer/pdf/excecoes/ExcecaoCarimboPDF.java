package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a erros ao compor a assinatura ou o carimbo do tempo.
 */
public class ExcecaoCarimboPDF extends ExcecaoSignerPDFSDK {

	private static final long erro = -40028;

	public ExcecaoCarimboPDF(String mensagem, long erro) {
		super(mensagem, erro);
	}

	public ExcecaoCarimboPDF(String message, Throwable cause) {
		super(message, cause, erro);
	}

}
