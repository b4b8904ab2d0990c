/*
 * Checked ExcecaoPDDE subtype whose single constructor requires a message, forwarded to
 * ExcecaoPDDE(String).
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoZuluTimeFormat extends ExcecaoPDDE{
	private static final long serialVersionUID = -5466990052497559848L;

	public ExcecaoZuluTimeFormat(final String mensagem) {
		super(mensagem);
	}

}// fim classe ExcecaoZuluTimeFormat
