/*
 * Checked ExcecaoPDDE subtype with only the implicit no-argument constructor, so message and cause
 * stay null.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoArquivoPfxInvalido extends ExcecaoPDDE {
	private static final long serialVersionUID = 249767804580431663L;
}
