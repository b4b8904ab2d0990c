/*
 * Checked ExcecaoPDDE subtype whose single constructor requires a message, passed unchanged to
 * ExcecaoPDDE(String).
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoArquivoPDDEInvalido extends ExcecaoPDDE {
	private static final long serialVersionUID = 4379505503822381913L;

	public ExcecaoArquivoPDDEInvalido(final String mensagem) {
		super(mensagem);
	}

}
