package br.com.seldetra.signer.lpa;

/**
 * Enum para estabelecer o padrão ao qual a LPA/PA pertence.
 */
public enum Padrao {
	/**
	 * GerenciadorLPA sends every value other than CAdES to the XAdES URLs and files.
	 */
	CAdES, XAdES;
}
