/*
 * Signals a failure to load PDF data, with code -40006 and a fixed message by default; the other
 * constructors let the caller supply the message, code or cause, and the cause-only form keeps the
 * default message and code.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um erro ao carregar os dados do arquivo PDF.
 */
public class ExcecaoCarregandoDados extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro ao carregar os dados do arquivo PDF";
	private static final long erro = -40006;

	public ExcecaoCarregandoDados() {
		super(mensagem, erro);
	}

	public ExcecaoCarregandoDados(String mensagem, long erro) {
		super(mensagem, erro);
	}

	public ExcecaoCarregandoDados(String message, Throwable cause, long erro) {
		super(message, cause, erro);
	}

	public ExcecaoCarregandoDados(Throwable cause) {
		super(mensagem, cause, erro);
	}

}
