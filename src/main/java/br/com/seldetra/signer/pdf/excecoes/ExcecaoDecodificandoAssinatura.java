package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a uma assinatura que não pôde ser decodificada.
 */
public class ExcecaoDecodificandoAssinatura extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro ao decodificar a assinatura do arquivo PDF";
	private static final long erro = -40013;

	public ExcecaoDecodificandoAssinatura() {
		super(mensagem, erro);
	}

}
