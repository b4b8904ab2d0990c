package br.com.seldetra.signer.excecoes;

/**
 * Thrown to indicate that parameters were not sent to load LPA.
 */
public class ExcecaoParametrosInvalidos extends ExcecaoSigner {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 2206253263901521269L;

	/**
	 * Constructs an exception chain and do not send the parameters to load LPA {@link ExcecaoParametrosInvalidos}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoParametrosInvalidos(String chave) {
		// The base class uses this value as a key and fills the message from Mensagens.
		super(chave);
	}

	/**
	 * Constructs an exception string message chain and do not send the parameters to load the LPA {@link ExcecaoParametrosInvalidos}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	public ExcecaoParametrosInvalidos(String chave, String descricao) {
		// Key and text are stored exactly as given, with no lookup.
		super(chave, descricao);
	}

	/**
	 * Constructs an exception string message chain and do not send the parameters to load the LPA {@link ExcecaoParametrosInvalidos}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoParametrosInvalidos(String chave, String descricao, Throwable cause) {
		super(chave, descricao, cause);
	}

	/**
	 * Constructs an exception string message detail and do not send the parameters to load LPA {@link ExcecaoParametrosInvalidos}.
	 *
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoParametrosInvalidos(String descricao, Throwable cause) {
		// Despite the parameter name, the base class treats this value as a key and looks up its
		// text.
		super(descricao, cause);
	}

	/**
	 * Constructs an exception detail and do not send the parameters to load LPA {@link ExcecaoParametrosInvalidos}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoParametrosInvalidos(Throwable cause) {
		// This class defines no key of its own, so the generic base key "signer.excecao" is
		// recorded with the cause.
		super(cause);
	}

}
