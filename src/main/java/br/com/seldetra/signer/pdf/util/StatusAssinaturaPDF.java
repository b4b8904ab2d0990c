package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.status.StatusAssinatura;

/**
 * Contem as informações resultantes da verificacao de validade de uma assinatura PDF
 */
public class StatusAssinaturaPDF extends StatusAssinatura{

	private static final long serialVersionUID = 9162691960906049583L;
	/**
	 * Reads as 0 until setRevisao is called.
	 */
	private int revisao;
	private byte[] hashDocumentoAssinado;
	
	public StatusAssinaturaPDF(boolean valida, String descricao) {
		super(valida,descricao);
	}
	
	public StatusAssinaturaPDF(boolean valida) {
		super(valida);
	}

	public StatusAssinaturaPDF(ExcecaoSigner excecao) {
		super(excecao);
	}

	/** 
	 * Define a revisão na qual é possível conferir a validade da assinatura.
	 * @param revisao
	 */
	public void setRevisao(int revisao) {
		this.revisao = revisao;
	}
	
	/**
	 * Retorna a revisão em que essa assinatura está presente.
	 * @return revisao.
	 */
	public int getRevisao() {
		return this.revisao;
	}

	/**
	 * Define o hash documento assinado 
	 * @param hashDocumentoAssinado
	 */
	public void setHashDocumentoAssinado(byte[] hashDocumentoAssinado) {
		// The array is kept as passed, without a copy, so later changes by the caller show through
		// getHashDocumentoAssinado.
		this.hashDocumentoAssinado = hashDocumentoAssinado;
	}
	
	/**
	 * Retorna o hash documento assinado pela assinatura corrente
	 * @return hashDocumentoAssinado.
	 */
	public byte[] getHashDocumentoAssinado() {
		return hashDocumentoAssinado;
	}
	
}
