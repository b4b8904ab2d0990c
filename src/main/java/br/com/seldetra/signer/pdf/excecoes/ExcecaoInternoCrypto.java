/*
 * Signals an internal cryptographic error, handing a default message and code -40019, or the
 * caller's own, to the ExcecaoCarimboPDF constructor.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a erros internos criptográficos.<br>
 */
public class ExcecaoInternoCrypto extends ExcecaoCarimboPDF {
	
	private static final String mensagem = "Erro das funções internas de criptografia";
	private static final long erro = -40019;

	public ExcecaoInternoCrypto() {
		super(mensagem, erro);
	}
	
	public ExcecaoInternoCrypto(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
