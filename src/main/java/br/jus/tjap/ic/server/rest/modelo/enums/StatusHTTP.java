/*
 * Status values recorded on a pending request's response while it is handled.
 */
package br.jus.tjap.ic.server.rest.modelo.enums;

public enum StatusHTTP {
	OK,
	AGUARDANDO,
	ERRO,
	FINALIZADO;
}
