package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um arquivo nulo ou vazio.
 */
public class ExcecaoArquivoVazio extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Arquivo nulo ou vazio";
	private static final long erro = -40001;

	public ExcecaoArquivoVazio() {
		super(mensagem, erro);
	}

}
