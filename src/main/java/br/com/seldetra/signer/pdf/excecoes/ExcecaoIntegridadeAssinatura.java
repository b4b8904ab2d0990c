package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um erro de integridade da assinatura.
 */
public class ExcecaoIntegridadeAssinatura extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Erro ao verificar a integridade da assinatura";
	private static final long erro = -40036;
	
	public ExcecaoIntegridadeAssinatura() {
		super(mensagem, erro);
	}
	
	/**
	 * The arguments shadow the static defaults, so -40036 applies only without arguments.
	 */
	public ExcecaoIntegridadeAssinatura(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
