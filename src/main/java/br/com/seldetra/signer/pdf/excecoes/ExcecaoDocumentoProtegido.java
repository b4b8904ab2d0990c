/*
 * Signals a document that does not allow signatures to be added. Each constructor fills in
 * whatever the caller omits, using the default message and code -40037, before delegating to
 * ExcecaoSignerPDFSDK.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um arquivo protegido no qual não se permite adicionar assinaturas.<br>
 */
public class ExcecaoDocumentoProtegido extends ExcecaoSignerPDFSDK {
	
	private static final long serialVersionUID = -1882277279158440245L;
	
	private static final String mensagem = "Documento não permite adicionar assinaturas";
	private static final long erro = -40037;

	public ExcecaoDocumentoProtegido() {
		super(mensagem, erro);
	}
	
	/**
	 * These parameters shadow the static fields of the same names, so the caller's message and
	 * code replace both defaults.
	 */
	public ExcecaoDocumentoProtegido(String mensagem, long erro) {
		super(mensagem, erro);
	}
	
	public ExcecaoDocumentoProtegido(String message, Throwable cause, long erro) {
		super(message, cause, erro);
	}

	public ExcecaoDocumentoProtegido(String message, Throwable cause) {
		super(message, cause, erro);
	}

	public ExcecaoDocumentoProtegido(String message) {
		super(message, erro);
	}

	public ExcecaoDocumentoProtegido(Throwable cause, long erro) {
		super(mensagem, cause, erro);
	}

	public ExcecaoDocumentoProtegido(Throwable cause) {
		super(mensagem, cause, erro);
	}

}
