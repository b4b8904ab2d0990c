/*
 * Reports a failure parsing a PDF document. Every constructor ends in ExcecaoSignerPDFSDK with a
 * message and a code, using the fixed text and -40008 wherever the caller gives none, and
 * optionally a cause.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a algum erro de parser do documento PDF.
 */
public class ExcecaoParserDocumentoPDF extends ExcecaoSignerPDFSDK {

	private static final long serialVersionUID = -7342612981123554337L;
	
	private static final String mensagem = "Erro realizando parser do documento PDF";
	private static final long erro = -40008;

	public ExcecaoParserDocumentoPDF() {
		super(mensagem, erro);
	}

	/**
	 * The parameter names shadow the static defaults, so both values come from the caller.
	 */
	public ExcecaoParserDocumentoPDF(String mensagem, long erro) {
		super(mensagem, erro);
	}

	public ExcecaoParserDocumentoPDF(String message, Throwable cause,
			long erro) {
		super(message, cause, erro);
	}

	public ExcecaoParserDocumentoPDF(String message, Throwable cause) {
		super(message, cause, erro);
	}

	public ExcecaoParserDocumentoPDF(String message) {
		super(message, erro);
	}

	public ExcecaoParserDocumentoPDF(Throwable cause, long erro) {
		super(mensagem, cause, erro);
	}

	public ExcecaoParserDocumentoPDF(Throwable cause) {
		super(mensagem, cause, erro);
	}
	
}
