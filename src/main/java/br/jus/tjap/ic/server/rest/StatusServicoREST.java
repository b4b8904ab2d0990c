/*
 * Provides a liveness check: GET /status/servico always answers with a Resposta carrying
 * StatusHTTP.OK, passing the origin header to RESTUtil.geraResposta, so a client can tell the
 * local service is running.
 */
package br.jus.tjap.ic.server.rest;

import br.jus.tjap.ic.server.Resource;
import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Classe REST para obtenção do status do serviço
 * 
 *
 */
@Path("/status")
@Produces("application/json")
@Consumes("application/json")
public class StatusServicoREST implements Resource {

	@GET
	@Path("/servico")
	public Response status(@HeaderParam("origin") String origin) {
		Resposta resposta = new Resposta(StatusHTTP.OK);
		return RESTUtil.geraResposta(resposta, origin);
	}
}
