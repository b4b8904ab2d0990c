/*
 * Reports that the content hash of a signature is invalid. It extends ExcecaoSigner directly
 * rather than ExcecaoCMS, so a handler that catches only the CMS exception will not catch it.
 */
package br.com.seldetra.signersdk.excecoes;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

/**
 * Exceção lançada quando o hash do conteúdo (documento) de uma assinatura é inválido.
 *
 */
public class ExcecaoConteudoHashInvalido extends ExcecaoSigner
{

	private static final long serialVersionUID = -2122947580202867970L;

	public ExcecaoConteudoHashInvalido()
	{
		super();
	}

	public ExcecaoConteudoHashInvalido(String codigo, String mensagem)
	{
		super(codigo, mensagem);
	}

	/**
	 * The variants carrying a cause are private and can only be called from inside this class.
	 */
	private ExcecaoConteudoHashInvalido(String codigo, String mensagem, Throwable causa)
	{
		super(codigo, mensagem, causa);
	}

	private ExcecaoConteudoHashInvalido(Throwable causa)
	{
		super(causa);
	}

	private ExcecaoConteudoHashInvalido(String mensagem, Throwable causa)
	{
		super(mensagem, causa);
	}
}
