package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente ao arquivo de imagem da assinatura visível que não existe.
 */
public class ExcecaoArquivoImagem extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Arquivo de imagem da assinatura não encontrado";
	private static final long erro = -40009;

	public ExcecaoArquivoImagem() {
		super(mensagem, erro);
	}

}
