/*
 * Reports a failure while generating a PDF signature. Its constructors default a missing message
 * to the fixed text and a missing code to -40014, optionally chain a cause, then delegate to
 * ExcecaoSignerPDFSDK.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a algum erro ocorrido durante a geração da assinatura.
 */
public class ExcecaoGerandoAssinatura extends ExcecaoSignerPDFSDK {

	private static final long serialVersionUID = -6612827320161206146L;
	
	private static final String mensagem = "Erro ao gerar a assinatura no arquivo PDF";
	private static final long erro = -40014;

	public ExcecaoGerandoAssinatura(String message,
			Throwable cause, long erro) {
		super(message, cause, erro);
	}

	public ExcecaoGerandoAssinatura(String message, Throwable cause) {
		super(message, cause, erro);
	}

	public ExcecaoGerandoAssinatura(String message) {
		super(message, erro);
	}

	/**
	 * The erro parameter shadows the static default here, so only the message falls back to the
	 * fixed text.
	 */
	public ExcecaoGerandoAssinatura(Throwable cause, long erro) {
		super(mensagem, cause, erro);
	}

	public ExcecaoGerandoAssinatura(Throwable cause) {
		super(mensagem, cause, erro);
	}

	public ExcecaoGerandoAssinatura() {
		super(mensagem, erro);
	}

	public ExcecaoGerandoAssinatura(String mensagem, long erro) {
		super(mensagem, erro);
	}
	
}
