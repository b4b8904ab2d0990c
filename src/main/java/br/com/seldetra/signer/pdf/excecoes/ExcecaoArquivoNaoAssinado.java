package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um arquivo PDF que não possui assinaturas.
 */
public class ExcecaoArquivoNaoAssinado extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Arquivo PDF não possui assinaturas";
	private static final long erro = -40011;

	public ExcecaoArquivoNaoAssinado() {
		super(mensagem, erro);
	}

}
