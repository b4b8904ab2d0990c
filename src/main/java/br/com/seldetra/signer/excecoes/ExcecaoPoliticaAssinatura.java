package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * Thrown to indicate that there is a problem in TPA.
 */
public class ExcecaoPoliticaAssinatura extends ExcecaoSigner {
	
	/**
	 * Key for signature policy errors. It is stored on the exception and used for the message
	 * lookup.
	 */
	private static final String chaveGenerica = "signer.excecao.politicaAssinatura";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 8155391775350133505L;

	/**
	 * Builds the exception with the policy key and its localized text.
	 */
	public ExcecaoPoliticaAssinatura() {
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}
	/**
	 * Constructs an exception TPA detail string message {@link ExcecaoPoliticaAssinatura}.
	 *
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoPoliticaAssinatura(String descricao) {
		// Despite the parameter name, the base class uses the value as a message key.
		super(descricao);
	}

	/**
	 * Constructs an exception string message detail and chain to TPA {@link ExcecaoPoliticaAssinatura}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	public ExcecaoPoliticaAssinatura(String chave, String descricao) {
		super(chave, descricao);
	}

	/**
	 * Constructs an exception and chain to TPA string message detail {@link ExcecaoPoliticaAssinatura}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoPoliticaAssinatura(String chave, String descricao, Throwable cause) {
		super(chave, descricao, cause);
	}

	/**
	 * Constructs an exception string message detail TPA {@link ExcecaoPoliticaAssinatura}.
	 *
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoPoliticaAssinatura(String descricao, Throwable cause) {
		// The value is looked up as a key by the base class before the cause is attached.
		super(descricao, cause);
	}

	/**
	 * Constructs an exception detail TPA {@link ExcecaoPoliticaAssinatura}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoPoliticaAssinatura(Throwable cause) {
		// Like the no-argument constructor, this one records the policy key and its localized text.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}

}
