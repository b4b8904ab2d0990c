package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a uma chave privada não obtida do repositório.
 */
public class ExcecaoChavePrivada extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Chave privada não encontrada";
	private static final long erro = -40004;

	public ExcecaoChavePrivada() {
		super(mensagem, erro);
	}

}
