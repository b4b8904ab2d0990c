/*
 * Checked ExcecaoPDDE subtype with only the implicit no-argument constructor, so it carries no
 * message or cause.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoArquivoInexistente extends ExcecaoPDDE {
	private static final long serialVersionUID = 1931943426585838561L;
}
