/*
 * Signals an unknown in-memory data format, passing its default message and code -40034, or the
 * caller's own, to ExcecaoSignerPDFSDK, where getErro exposes the code.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um formato de dados inexistente.
 */
public class ExcecaoFormatoDadosMemoriaInvalido extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Formato de dados inexistente, use constantes da classe";
	private static final long erro = -40034;
	
	public ExcecaoFormatoDadosMemoriaInvalido() {
		super(mensagem, erro);
	}
	
	public ExcecaoFormatoDadosMemoriaInvalido(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
