/*
 * Signals that the signatures being handled use different hash algorithms. It extends ExcecaoCMS,
 * so code that catches the CMS exception also catches this one, and each constructor passes its
 * arguments unchanged to the matching parent constructor.
 */
package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando os algoritmos de hash das assinaturas são diferentes.
 *
 */
public class ExcecaoAlgoritmosHashDiferentes extends ExcecaoCMS {
	private static final long serialVersionUID = 8466841366281695090L;
	
	private static final String MENSAGEM_PADRAO2 = "Algoritmos de hash das assinaturas diferentes";
	
	/**
	 * The message defaults to MENSAGEM_PADRAO2, and the parent's single-message constructor is
	 * used, so no error code is set.
	 */
	public ExcecaoAlgoritmosHashDiferentes(){
		super(MENSAGEM_PADRAO2);
	}
	
	public ExcecaoAlgoritmosHashDiferentes(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoAlgoritmosHashDiferentes(String codigo, String mensagem) {
		super(codigo, mensagem);
	}
	
	/**
	 * Constructors taking a cause are private, so outside code cannot attach a cause.
	 */
	private ExcecaoAlgoritmosHashDiferentes(Throwable causa) {
		super(MENSAGEM_PADRAO2, causa);
	}
	
	private ExcecaoAlgoritmosHashDiferentes(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	private ExcecaoAlgoritmosHashDiferentes(String codigo, String mensagem, Throwable causa) {
		super(codigo, mensagem, causa);
	}

}
