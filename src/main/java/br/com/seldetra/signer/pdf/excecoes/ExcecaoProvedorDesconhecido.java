/*
 * Reports that the signature used an unknown provider. Constructors fill a missing message and
 * code with the fixed text and -40015, optionally attach a cause, and delegate to
 * ExcecaoSignerPDFSDK so that getErro can return the code.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um provedor de assinatura desconhecido.
 */
public class ExcecaoProvedorDesconhecido extends ExcecaoSignerPDFSDK {

	private static final long serialVersionUID = 5835930688340159486L;
	
	private static final String mensagem = "O provedor utilizado na assinatura é desconhecido";
	private static final long erro = -40015;

	public ExcecaoProvedorDesconhecido() {
		super(mensagem, erro);
	}

	public ExcecaoProvedorDesconhecido(String mensagem, long erro) {
		super(mensagem, erro);
	}

	public ExcecaoProvedorDesconhecido(String message, Throwable cause,
			long erro) {
		super(message, cause, erro);
	}

	public ExcecaoProvedorDesconhecido(String message, Throwable cause) {
		super(message, cause, erro);
	}

	public ExcecaoProvedorDesconhecido(String message) {
		super(message, erro);
	}

	/**
	 * The erro argument overrides -40015 through shadowing, while the message stays the default
	 * text.
	 */
	public ExcecaoProvedorDesconhecido(Throwable cause, long erro) {
		super(mensagem, cause, erro);
	}

	public ExcecaoProvedorDesconhecido(Throwable cause) {
		super(mensagem, cause, erro);
	}
	
}
