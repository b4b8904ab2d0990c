package br.com.seldetra.signer.politica;

/**
 * Enumeração conténdo as referecias do certificado do signatário.
 */
public enum ReferenciaCertificado {
	reservado,
	signerOnly,
	fullPath
}
