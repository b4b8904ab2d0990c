/*
 * Generic PDF-library exception that only forwards its arguments to ExcecaoSigner. Unlike the
 * ExcecaoSignerPDFSDK family, it keeps no numeric code.
 */
package br.com.seldetra.signer.pdf.excecoes;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

/**
 * Exceção genérica do pdf.
 */
public class ExcecaoPDF extends ExcecaoSigner {

	private static final long serialVersionUID = 646505828155005917L;
	
	private static final String _message = "Erro na biblioteca de assinatura digital PDF";
	private static final String _chave = "pdf.erro.generico";

	/**
	 * With no arguments it supplies the key "pdf.erro.generico" along with the default message.
	 * The single-message constructor passes no key.
	 */
	public ExcecaoPDF() {
		super(_chave, _message);
	}

	public ExcecaoPDF(String message) {
		super(message);
	}

	public ExcecaoPDF(String chave, String message) {
		super(chave, message);
	}

	public ExcecaoPDF(Throwable cause) {
		super(cause);
	}

	public ExcecaoPDF(String message, Throwable cause) {
		super(message, cause);
	}

	public ExcecaoPDF(String chave, String message, Throwable cause) {
		super(chave, message, cause);
	}

}
