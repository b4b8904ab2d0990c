package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um erro ao criar a estrutura de assinatura do PDF.
 */
public class ExcecaoCriandoAssinaturaPDF extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro ao criar a assinatura no arquivo PDF";
	private static final long erro = -40005;

	public ExcecaoCriandoAssinaturaPDF() {
		super(mensagem, erro);
	}

}
