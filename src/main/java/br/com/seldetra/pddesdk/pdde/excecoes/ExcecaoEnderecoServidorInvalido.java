/*
 * Checked ExcecaoPDDE subtype; each constructor forwards its message and cause to the matching
 * ExcecaoPDDE constructor.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoEnderecoServidorInvalido extends ExcecaoPDDE {

	private static final long serialVersionUID = -7183389812997716157L;

	public ExcecaoEnderecoServidorInvalido() {
		super();
	}

	/**
	 * Private, so a cause without a message can only be attached from inside this class.
	 */
	private ExcecaoEnderecoServidorInvalido(final Throwable e) {
		super(e);
	}

	public ExcecaoEnderecoServidorInvalido(final String mensagem) {
		super(mensagem);
	}

	public ExcecaoEnderecoServidorInvalido(final String mensagem, final Throwable e) {
		super(mensagem, e);
	}
}
