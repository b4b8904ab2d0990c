/*
 * Signals a null or invalid repository, passing its default message and code -40040, or the
 * caller's own, to ExcecaoSignerPDFSDK for getErro.
 */
package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um Repositório nulo ou inválido.
 */
public class ExcecaoRepositorioNuloInvalido extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Repositorio nulo ou inválido";
	private static final long erro = -40040;

	public ExcecaoRepositorioNuloInvalido() {
		super(mensagem, erro);
	}
	
	public ExcecaoRepositorioNuloInvalido(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
