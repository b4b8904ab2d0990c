/*
 * Checked ExcecaoPDDE subtype relying on the implicit no-argument constructor, so it has no
 * message.
 */
package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoSenhaInvalida extends ExcecaoPDDE{
	private static final long serialVersionUID = 4932989820824842728L;

}
