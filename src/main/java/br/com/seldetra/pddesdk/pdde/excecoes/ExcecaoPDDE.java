/*
 * Base checked exception for the SDK; its four constructors pass message and cause straight to
 * Exception, and subclasses reach them through super.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoPDDE extends Exception {

	private static final long serialVersionUID = -8160016408137309997L;

	public ExcecaoPDDE() {
		super();
	}

	public ExcecaoPDDE(final String mensagem, final Throwable e) {
		super(mensagem, e);
	}

	public ExcecaoPDDE(final String mensagem) {
		super(mensagem);
	}

	public ExcecaoPDDE(final Throwable e) {
		super(e);
	}
}
