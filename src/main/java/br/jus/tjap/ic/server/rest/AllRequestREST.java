/*
 * Answers HTTP OPTIONS requests at the root path with status OK and an empty Resposta, handing the
 * caller's origin header to RESTUtil.geraResposta to shape the reply.
 */
package br.jus.tjap.ic.server.rest;

import br.jus.tjap.ic.server.Resource;
import br.jus.tjap.ic.server.rest.modelo.Resposta;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Classe REST para retornar os métodos OPTIONS
 * 
 *
 */
@Path("/")
@Consumes("application/json")
public class AllRequestREST implements Resource {

	@OPTIONS
	public Response assina(@HeaderParam("origin") String origin) {
		System.out.println("passou aqui");
		return RESTUtil.geraResposta(new Resposta(), Response.Status.OK, origin);
	}
}
