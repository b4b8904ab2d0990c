/*
 * Signals an encrypted document, handing a default message and code -40041, or the caller's own,
 * to ExcecaoSignerPDFSDK, whose getErro returns that code.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um documento cifrado.
 */
public class ExcecaoDocumentoCifrado extends ExcecaoSignerPDFSDK {
	
	private static final String mensagem = "Documento está cifrado";
	private static final long erro = -40041;

	public ExcecaoDocumentoCifrado() {
		super(mensagem, erro);
	}
	
	public ExcecaoDocumentoCifrado(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
