package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um bloco de memória que não pode ser decodificado como PDF.
 */
public class ExcecaoBlocoMemoriaInvalido extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Bloco de memória inválido";
	private static final long erro = -40012;

	public ExcecaoBlocoMemoriaInvalido() {
		super(mensagem, erro);
	}

}
