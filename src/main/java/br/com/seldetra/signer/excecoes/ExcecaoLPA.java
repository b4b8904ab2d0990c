package br.com.seldetra.signer.excecoes;

/**
 * Thrown to indicate that a processing error occurred LPA occurred.
 */
public class ExcecaoLPA extends ExcecaoSigner {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 7945220339750464895L;

	/**
	 * Constructs an exception string message detail and the LPA {@link ExcecaoLPA}.
	 *
	 * @param message StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoLPA(String message) {
		// This class has no key of its own and no no-argument constructor. Here the base class
		// treats the value as a key and looks up its text.
		super(message);
	}

	/**
	 * Constructs an exception string message detail and the LPA {@link ExcecaoLPA}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 */
	public ExcecaoLPA(String chave, String message) {
		super(chave, message);
	}

	/**
	 * Constructs an exception string message key chain and detail the LPA {@link ExcecaoLPA}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoLPA(String chave, String descricao, Throwable cause) {
		super(chave, descricao, cause);
	}

	/**
	 * Constructs an exception string message chain and detail the LPA {@link ExcecaoLPA}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoLPA(String chave, Throwable cause) {
		// The value is treated as a key by the base class, which looks up its text and keeps the
		// cause.
		super(chave, cause);
	}

	/**
	 * Constructs an exception detail chain and LPA {@link ExcecaoLPA}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoLPA(Throwable cause) {
		// Records the generic base key "signer.excecao". ExcecaoVerificacaoAssinaturaLPA inherits
		// this behaviour through its own cause-only constructor.
		super(cause);
	}	
}
