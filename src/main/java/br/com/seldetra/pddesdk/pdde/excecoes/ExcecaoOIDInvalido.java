/*
 * Unchecked exception: it extends RuntimeException, not ExcecaoPDDE, so callers need not declare
 * or catch it, and the no-argument and cause-only constructors use MENSAGEM_PADRAO as the message.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoOIDInvalido extends RuntimeException {
	private static final long serialVersionUID = 8902096990337117379L;
	private static final String MENSAGEM_PADRAO = "OID da política inválido!"; //$NON-NLS-1$

	public ExcecaoOIDInvalido() {
		super(MENSAGEM_PADRAO);
	}

	private ExcecaoOIDInvalido(final Throwable e) {
		super(MENSAGEM_PADRAO, e);
	}

	private ExcecaoOIDInvalido(final String mensagem) {
		super(mensagem);
	}

	public ExcecaoOIDInvalido(final String mensagem, final Throwable e) {
		super(mensagem, e);
	}
}
