/*
 * Single-constant enum of commands; the trailing semicolon allows members to follow.
 */
package br.jus.tjap.ic.assinador.enums;

public enum Comandos {
	ASSINAR_DOCUMENTO,
	;
}
