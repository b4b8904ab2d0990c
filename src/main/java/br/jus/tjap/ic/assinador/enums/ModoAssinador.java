/*
 * Two signer modes, REMOTO and LOCAL, with nothing else declared.
 */
package br.jus.tjap.ic.assinador.enums;

public enum ModoAssinador {
	REMOTO,
	LOCAL;
}
