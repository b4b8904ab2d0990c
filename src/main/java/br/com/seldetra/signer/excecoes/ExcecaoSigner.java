package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * General exception class through the Signer {@link ExcecaoSigner}.
 */
public class ExcecaoSigner extends Exception {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 4271554253813442387L;

	/**
	 * Generic key. Subclasses that do not pass a key of their own end up with it through the
	 * cause-only constructor.
	 */
	private static final String chaveGenerica = "signer.excecao";

	/**
	 * Every constructor overwrites this through setChave, so a null key passed in is stored as
	 * null.
	 */
	private String chaveErro = chaveGenerica;

	public ExcecaoSigner() {
		this(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}

	/**
	 * Constructs an exception string message chain detail {@link ExcecaoSigner}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoSigner(String chave) {
		// The single string is a key, not text. The message is whatever Mensagens returns for that
		// key.
		this(chave, Mensagens.getInstance().getString(chave));
	}

	/**
	 * Constructs an exception string message chain detail {@link ExcecaoSigner}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	public ExcecaoSigner(String chave, String descricao) {
		// Key and text are stored independently, and nothing checks that the text belongs to the
		// key.
		super(descricao);
		this.setChave(chave);
	}

	/**
	 * Constructs an exception and string message key chain detail {@link ExcecaoSigner}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoSigner(String chave, String descricao, Throwable cause) {
		super(descricao, cause);
		setChave(chave);
	}

	/**
	 * Constructs an exception chain detail {@link ExcecaoSigner}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoSigner(String chave, Throwable cause) {
		// The key is resolved to text before the cause is attached.
		this(chave, Mensagens.getInstance().getString(chave), cause);
	}

	/**
	 * Constructs an exception detail {@link ExcecaoSigner}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoSigner(Throwable cause) {
		this(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}

	/**
     * Gets the key associated with the message.
     *
     * @return The chave.
     */
	public String getChave(){
		return chaveErro;
	}

	/**
	 * Sets the key associated with the message.
	 *
	 * @param chaveErro The chaveErro to set.
	 */
	private void setChave(String chaveErro) {
		// Private, so the key is set only during construction and getChave returns a fixed value
		// afterwards.
		this.chaveErro = chaveErro;
	}
}
