package br.com.seldetra.signersdk.excecoes;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

/**
 * Exceção lançada na tentativa de carimbar o hash de uma assinatura.
 *
 */
public class ExcecaoCarimbadora extends ExcecaoSigner {
	private static final long serialVersionUID = -5793041511436915233L;
	
	/**
	 * Same text as ExcecaoCMS, but this class extends ExcecaoSigner directly, so a catch for
	 * ExcecaoCMS does not catch it.
	 */
	private static final String MENSAGEM_PADRAO = "Erro na biblioteca de assinatura digital CMS";
	
	public ExcecaoCarimbadora(){
		super(MENSAGEM_PADRAO);
	}
	
	// o parâmetro byte apenas distingue a assinatura do construtor e não é usado
	public ExcecaoCarimbadora(String mensagem, byte reservado) {
		super(mensagem);
	}
	
	private ExcecaoCarimbadora(Throwable causa) {
		super(MENSAGEM_PADRAO, causa);
	}

	/**
	 * The trailing byte is also ignored. It gives other classes a way to attach a cause, because
	 * the (String, Throwable) form is private.
	 */
	public ExcecaoCarimbadora(String mensagem, Throwable causa, byte reservado) {
		super(mensagem, causa);
	}

	private ExcecaoCarimbadora(String mensagem) {
		super(mensagem);
	}

	private ExcecaoCarimbadora(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
