package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * Thrown to indicate that there is a problem in the certificate revocation list chain.
 */
public class ExcecaoListaRevogacaoIncompleta extends ExcecaoSigner {

	/**
	 * Key for an incomplete revocation list. It is stored on the exception and also used for the
	 * message lookup.
	 */
	private static final String chaveGenerica = "signer.excecao.lcrIncompleta";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -5333484283892419612L;

	/**
	 * Constructs an exception incomplete certificate revocation list string message detail {@link ExcecaoListaRevogacaoIncompleta}.
	 */
	public ExcecaoListaRevogacaoIncompleta() {
		// Key and localized text are fixed when the exception is built.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}
	
	/**
	 * Constructs an exception incomplete certificate revocation list string message detail {@link ExcecaoListaRevogacaoIncompleta}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoListaRevogacaoIncompleta(String message) {
		// The base class uses this value as a message key, not as text.
		super(message);
	}

	/**
	 * Constructs an exception string message chain and incomplete certificate revocation list detail {@link ExcecaoListaRevogacaoIncompleta}.
	 *
	 * @param key StringString message  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 */
	public ExcecaoListaRevogacaoIncompleta(String key, String message) {
		super(key, message);
	}

	/**
	 * Constructs an exception string message chain, the incomplete certificate revocation list detail and {@link ExcecaoListaRevogacaoIncompleta}.
	 *
	 * @param key StringString message  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoListaRevogacaoIncompleta(String key, String message, Throwable cause) {
		super(key, message, cause);
	}

	/**
	 * Constructs an exception incomplete certificate revocation list string message detail {@link ExcecaoListaRevogacaoIncompleta}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoListaRevogacaoIncompleta(String message, Throwable cause) {
		// The value is looked up as a key by the base class, and the cause is kept.
		super(message, cause);
	}

	/**
	 * Constructs an exception incomplete certificate revocation list string message detail {@link ExcecaoListaRevogacaoIncompleta}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoListaRevogacaoIncompleta(Throwable cause) {
		// Calls the base class directly rather than this(...), with the same outcome: the
		// revocation-list key, its looked-up text and the cause.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}
}
