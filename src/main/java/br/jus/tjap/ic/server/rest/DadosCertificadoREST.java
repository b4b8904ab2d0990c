/*
 * Reads the holder's certificate data through the same two-step exchange as signing, under
 * /certificado. GET /dados registers a waiting Resposta with Application, takes the identifier it
 * returns and starts TokenGestor with it. GET /dados/status/{identificador} later fetches that
 * entry from Application's response queue. OPTIONS on both paths is answered by
 * RESTUtil.geraRespostaOptions.
 */
package br.jus.tjap.ic.server.rest;

import br.jus.tjap.ic.Application;
import br.jus.tjap.ic.server.Resource;
import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;
import br.jus.tjap.ic.token.TokenGestor;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Classe REST para obtenção dos Dados do Certificado Digital Via Rest
 * 
 *
 */
@Path("certificado")
@Consumes("application/json")
public class DadosCertificadoREST implements Resource {
	
	@OPTIONS
	@Path("/dados")
	public Response coletaDadosCertificadoOptions(@HeaderParam("origin") String origin) {
		return RESTUtil.geraRespostaOptions(origin);
	}
	
	@GET
	@Path("/dados")
	public Response coletaDadosCertificado() {
		
		Resposta resposta = null;

		// No input is checked here: every call creates and registers a new waiting entry before
		// TokenGestor starts.
		resposta = new Resposta(StatusHTTP.AGUARDANDO);
		String identificador = Application.adicionaResposta(resposta);
		resposta.setIdentificador(identificador);
		new TokenGestor(identificador).inicializa();

		Response response = RESTUtil.geraResposta(resposta);

		System.out.println("################" + resposta.getIdentificador());
		return response;
	}
	
	@OPTIONS
	@Path("/dados/status")
	public Response statusOptions(@HeaderParam("origin") String origin) {
		return RESTUtil.geraRespostaOptions(origin);
	}

	@GET
	@Path("/dados/status/{identificador}")
	public Response status(@PathParam("identificador") String identificador) {
		Resposta resposta = null;

		// An unknown identifier returns 500; a known identifier whose stored value is null also
		// returns 500, with a message asking to try again.
		if (!Application.existeResposta(identificador)) {
			resposta = new Resposta(StatusHTTP.ERRO, "Código identificador não localizado.");
			return RESTUtil.geraResposta(resposta, Response.Status.INTERNAL_SERVER_ERROR);
		}

		resposta = (Resposta) Application.getInstance().getFilaResposta().get(identificador);

		if (resposta != null)
			return RESTUtil.geraResposta(resposta);

		resposta = new Resposta(StatusHTTP.ERRO, "Erro ao processar sua requisição. Tente novamente.");
		return RESTUtil.geraResposta(resposta, Response.Status.INTERNAL_SERVER_ERROR);
	}
	
	

}
