package br.com.seldetra.signer.politica;

/**
 * Enumeração que contempla os perfis das políticas de assinatura.
 */
public enum Perfil {
	/**
	 * Order matters: the ordinal plus 1 is the OID profile number, from ADRB = 1 to ADRA = 5.
	 */
	ADRB, 
	ADRT, 
	ADRV, 
	ADRC, 
	ADRA
}
