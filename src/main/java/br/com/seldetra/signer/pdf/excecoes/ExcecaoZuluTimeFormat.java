package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente a um formato incompatível de Zulu time.
 */
public class ExcecaoZuluTimeFormat extends Exception {

	private static final long serialVersionUID = 4019947436399709970L;
	
	/**
	 * This extends Exception directly, so it has no error code and is not caught as an
	 * ExcecaoSigner.
	 */
	public ExcecaoZuluTimeFormat(String mensagem) {
		super(mensagem);
	}

}
