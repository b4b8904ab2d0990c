package br.jus.tjap.ic.server;

/**
 * Interface utilizada para carregar os recursos JAX RS da biblioteca
 * 
 *
 */
public interface Resource {
	
}
