package br.com.seldetra.signer.politica;

/**
 * Informação de certificado exigida: nenhum, somente o do signatário ou o caminho completo.
 */
public enum InformacaoCertificado {
	none, 
	signerOnly, 
	fullPath
}
