package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * Thrown to indicate that there is a problem in the format of the file MIME.
 */
public class ExcecaoEstruturaMIME extends ExcecaoSigner {

	/**
	 * Key for MIME structure errors. It is both stored on the exception and used to look up the
	 * message text.
	 */
	private static final String chaveGenerica = "signer.excecao.estruturaMime";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 8018441270709179031L;

	/**
	 * Constructs an exception string MIME structure detail {@link ExcecaoEstruturaMIME}.
	 */
	public ExcecaoEstruturaMIME() {
		// The key and its localized text are fixed when the exception is constructed.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}

	/**
	 * Constructs an exception string MIME structure detail {@link ExcecaoEstruturaMIME}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoEstruturaMIME(String chave) {
		// The base class uses this value as a key and looks up the message from it.
		super(chave);
	}


	/**
	 * Constructs an exception string MIME string message detail and structure {@link ExcecaoEstruturaMIME}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param message StringString message  * receiving the exception detail message.
	 */
	public ExcecaoEstruturaMIME(String chave, String message) {
		super(chave, message);
	}

	/**
	 * Constructs an exception and string MIME structure detail message {@link ExcecaoEstruturaMIME}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoEstruturaMIME(String chave, String descricao, Throwable cause) {
		super(chave, descricao, cause);
	}

	/**
	 * Constructs an exception string MIME structure detail message {@link ExcecaoEstruturaMIME}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoEstruturaMIME(String chave, Throwable cause) {
		// The base class resolves the key to text before the cause is attached.
		super(chave, cause);
	}

	/**
	 * Constructs an exception string MIME structure detail message {@link ExcecaoEstruturaMIME}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoEstruturaMIME(Throwable cause) {
		// Like the no-argument constructor, this one records the MIME key and its localized text.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}

}
