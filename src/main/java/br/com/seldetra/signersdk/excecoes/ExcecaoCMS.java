/*
 * Base exception for errors from the CMS digital signature library, built on ExcecaoSigner. Every
 * constructor forwards to the matching ExcecaoSigner constructor.
 */
package br.com.seldetra.signersdk.excecoes;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

/**
 * Exceção genérica provenientes da biblioteca de assinatura digital de CMS.
 */
public class ExcecaoCMS extends ExcecaoSigner {
	private static final long serialVersionUID = -3897374960896398604L;
	
	private static final String MENSAGEM_PADRAO = "Erro na biblioteca de assinatura digital CMS";
	private static final String CODIGO_ERRO_GENERICO = "cms.erro.generico";

	/**
	 * Only this constructor supplies CODIGO_ERRO_GENERICO. The single-message constructor passes
	 * no code, so subclasses calling super(mensagem) get none from this class.
	 */
	public ExcecaoCMS(){
		super(CODIGO_ERRO_GENERICO, MENSAGEM_PADRAO);
	}
	
	public ExcecaoCMS(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoCMS(String codigo, String mensagem) {
		super(codigo, mensagem);
	}
	
	public ExcecaoCMS(Throwable causa) {
		super(causa);
	}
	
	public ExcecaoCMS(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoCMS(String codigo, String mensagem, Throwable causa) {
		super(codigo, mensagem, causa);
	}
}
