/*
 * Common base for the PDF SDK exceptions. It wraps ExcecaoSigner and adds a numeric error code,
 * which subclasses pass to the constructors that take a long.
 */
package br.com.seldetra.signer.pdf.excecoes;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

/**
 * Exceção genérica do signer pdf sdk.
 */
public class ExcecaoSignerPDFSDK extends ExcecaoSigner {

	private static final long serialVersionUID = 5009981174518843008L;

	/**
	 * Stays 0 when a constructor without a code is used, so getErro returns 0 in that case.
	 */
	private long erro;
	
	public ExcecaoSignerPDFSDK() {
		
	}
	
	public ExcecaoSignerPDFSDK(String message) {
		super(message);
	}
	
	public ExcecaoSignerPDFSDK(String message, long erro) {
		super(message);
		this.erro = erro;
	}
	
	public ExcecaoSignerPDFSDK(Throwable cause) {
		super(cause);
	}
	
	public ExcecaoSignerPDFSDK(Throwable cause, long erro) {
		super(cause);
		this.erro = erro;
	}
	
	public ExcecaoSignerPDFSDK(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ExcecaoSignerPDFSDK(String message, Throwable cause, long erro) {
		super(message, cause);
		this.erro = erro;
	}

	public long getErro() {
		return erro;
	}
	
}
