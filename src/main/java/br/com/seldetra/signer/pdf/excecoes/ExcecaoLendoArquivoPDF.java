package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um erro lendo conteúdo do arquivo PDF.
 */
public class ExcecaoLendoArquivoPDF extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro lendo conteúdo do arquivo PDF";
	private static final long erro = -40002;
	
	public ExcecaoLendoArquivoPDF() {
		super(mensagem, erro);
	}
	
	/**
	 * The caller's arguments replace both the default text and -40002.
	 */
	public ExcecaoLendoArquivoPDF(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
