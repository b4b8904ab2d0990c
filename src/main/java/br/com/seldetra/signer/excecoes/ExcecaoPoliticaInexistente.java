package br.com.seldetra.signer.excecoes;

import br.com.seldetra.signer.util.Mensagens;

/**
 * Thrown to indicate that a TPA was not found.
 */
public class ExcecaoPoliticaInexistente extends ExcecaoSigner {

	/**
	 * Key for a policy that was not found. It is stored on the exception and used to look up the
	 * text.
	 */
	private static final String chaveGenerica = "signer.excecao.politicaAssinaturaInexistente";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -2887284388090926670L;

	/**
	 * Builds the exception with the missing-policy key and its localized text.
	 */
	public ExcecaoPoliticaInexistente(){
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica));
	}	
	
	/**
	 * Constructs an exception when the detail string message was not found TPA {@link ExcecaoPoliticaInexistente}.
	 *
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	@Deprecated
	public ExcecaoPoliticaInexistente(String descricao) {
		// The base class treats this value as a key, so the message is whatever Mensagens returns
		// for it.
		super(descricao);
	}

	/**
	 * Constructs an exception string message detail and chain when the TPA was not found {@link ExcecaoPoliticaInexistente}.
	 *
	 * @param chave StringString message  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 */
	public ExcecaoPoliticaInexistente(String chave, String descricao) {
		super(chave, descricao);
	}

	/**
	 * Constructs an exception and when the detail string message string and the chain was not found TPA {@link ExcecaoPoliticaInexistente}.
	 *
	 * @param chave StringString chave  * receiving the exception detail message.
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoPoliticaInexistente(String chave, String descricao, Throwable cause) {
		super(chave, descricao, cause);
	}

	/**
	 * Constructs an exception string message detail and when a TPA was not found {@link ExcecaoPoliticaInexistente}.
	 *
	 * @param descricao StringString message  * receiving the exception detail message.
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ Tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	@Deprecated
	public ExcecaoPoliticaInexistente(String descricao, Throwable cause) {
		// The value is looked up as a key by the base class, and the cause is kept.
		super(descricao, cause);
	}

	/**
	 * Constructs an exception when a TPA {@link ExcecaoPoliticaInexistente}.
	 *
	 * @param cause StringThe cause (which is saved for recovery by * later {@link #getCause()} method).
	 * (A <tt> null </ tt> value is permitted, and * indicates that the cause is nonexistent or unknown).
	 */
	public ExcecaoPoliticaInexistente(Throwable cause) {
		// Keeps the missing-policy key when only a cause is given.
		super(chaveGenerica, Mensagens.getInstance().getString(chaveGenerica), cause);
	}
}
