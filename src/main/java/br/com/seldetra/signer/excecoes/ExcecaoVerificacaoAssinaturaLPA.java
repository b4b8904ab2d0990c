package br.com.seldetra.signer.excecoes;

/**
 * Thrown to indicate that there is a problem in verifying the signature LPA.
 */
public class ExcecaoVerificacaoAssinaturaLPA extends ExcecaoLPA {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an exception string LPA message detail and the chain {@link ExcecaoVerificacaoAssinaturaLPA}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoVerificacaoAssinaturaLPA(String message) {
		// Passes through ExcecaoLPA to the base class, which treats the value as a message key.
		super(message);
	}

	/**
	 * Constructs an exception string LPA message detail and the chain {@link ExcecaoVerificacaoAssinaturaLPA}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 */
	public ExcecaoVerificacaoAssinaturaLPA(String chave, String message) {
		// BaixadorDeLPA uses this form with the generic key "signer.excecao" when an LPA signature
		// fails verification.
		super(chave, message);
	}

	/**
	 * Constructs an exception string message chain and detail the LPA {@link ExcecaoLPA}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoVerificacaoAssinaturaLPA(String chave, String message, Throwable cause) {
		// Because this class extends ExcecaoLPA, handlers for ExcecaoLPA also receive it,
		// including FabricaLPA's rethrow of ExcecaoLPA unchanged.
		super(chave, message, cause);
	}

	/**
	 * Constructs an exception string LPA message detail and the chain {@link ExcecaoLPA}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoVerificacaoAssinaturaLPA(String message, Throwable cause) {
		// The message is used as a key by the base class.
		super(message, cause);
	}

	/**
	 * Constructs an exception chain and detail LPA {@link ExcecaoVerificacaoAssinaturaLPA}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoVerificacaoAssinaturaLPA(Throwable cause) {
		// With only a cause, the stored key is the generic "signer.excecao" inherited from the
		// base class.
		super(cause);
	}
}
