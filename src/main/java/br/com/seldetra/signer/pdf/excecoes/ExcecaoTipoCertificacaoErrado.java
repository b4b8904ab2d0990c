package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um erro no tipo de certificação informado.
 */
public class ExcecaoTipoCertificacaoErrado extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro tipo de certificacao, utilize as constantes da classe AssinadorPDF";
	private static final long erro = -40010;
	
	public ExcecaoTipoCertificacaoErrado() {
		super(mensagem, erro);
	}
	
	/**
	 * The arguments shadow the defaults, so -40010 is set only by the no-argument constructor.
	 */
	public ExcecaoTipoCertificacaoErrado(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
