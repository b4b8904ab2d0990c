package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um certificado não encontrado no repositório ou na assinatura.
 */
public class ExcecaoCertificadoNaoEncontrado extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Certificado não encontrado";
	private static final long erro = -40003;

	public ExcecaoCertificadoNaoEncontrado() {
		super(mensagem, erro);
	}

	public ExcecaoCertificadoNaoEncontrado(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
