package br.com.seldetra.signer.politica;

/**
 * Enumeração dos possíveis valores relacionados aos requisitos para validação
 *  do estado de revogação dos certificados.
 */
public enum VerificacaoEstadoRevogacao {
	verificarLCR,
	verificarOCSP,
	verificarAmbos,
	verificarPeloMenosUm,
	naoVerificar,
	outro
}
