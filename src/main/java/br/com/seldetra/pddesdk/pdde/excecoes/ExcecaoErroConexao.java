/*
 * Checked ExcecaoPDDE subtype, distinct from the comuns.net ExcecaoErroConexao caught in
 * PDDEHTTP.protocolar; only the no-argument constructor is public, so outside code creates it
 * without message or cause.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoErroConexao extends ExcecaoPDDE {

	private static final long serialVersionUID = -7183389812997716157L;

	public ExcecaoErroConexao() {
		super();
	}

	private ExcecaoErroConexao(final Throwable e) {
		super(e);
	}

	private ExcecaoErroConexao(final String mensagem) {
		super(mensagem);
	}

	private ExcecaoErroConexao(final String mensagem, final Throwable e) {
		super(mensagem, e);
	}
}
