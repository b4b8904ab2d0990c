package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * Thrown to indicate that there is a problem in the certificate validation certificate chain.
 */
public class ExcecaoCadeiaIncompleta extends ExcecaoSigner {

	/**
	 * Message key used when no key is given. The same key is stored on the exception and used to
	 * look up its text in Mensagens.
	 */
	private static final String chaveGenerica = "signer.excecao.cadeiaIncompleta";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -5333484283892419612L;

	/**
	 * Constructs an exception incomplete certificate chain {@link ExcecaoCadeiaIncompleta}.
	 */
	public ExcecaoCadeiaIncompleta() {
		// The text is resolved when the exception is built, from the Mensagens instance current at
		// that moment.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}



	/**
	 * Constructs an exception incomplete string message detail {@link ExcecaoCadeiaIncompleta}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoCadeiaIncompleta(String message) {
		// The base class treats this value as a message key and fills the message with whatever
		// Mensagens returns for it.
		super(message);
	}


	/**
	 * Constructs an exception incomplete string message chain detail and {@link ExcecaoCadeiaIncompleta}.
	 *
	 * @param key StringString message key  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 */
	public ExcecaoCadeiaIncompleta(String key, String message) {
		super(key, message);
	}

	/**
	 * Constructs an exception and incomplete certificate chain string message detail {@link ExcecaoCadeiaIncompleta}.
	 *
	 * @param key StringString message key  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoCadeiaIncompleta(String key, String message, Throwable cause) {
		super(key, message, cause);
	}

	/**
	 * Constructs an exception incomplete certificate chain string message detail {@link ExcecaoCadeiaIncompleta}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoCadeiaIncompleta(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an exception incomplete certificate chain string message detail {@link ExcecaoCadeiaIncompleta}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoCadeiaIncompleta(Throwable cause) {
		// Goes through the three-argument constructor, so this class's key is kept along with the
		// cause. A null cause is accepted.
		this(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}
}
