/*
 * Exposes file signing as a two-step exchange under /assina. A POST to /arquivo checks the
 * RequisicaoAssinatura, registers a waiting Resposta with Application to obtain an identifier, and
 * starts AssinadorViaRest with it. The client then polls GET /status/{identificador}, which reads
 * that entry from Application's response queue. Each path also answers OPTIONS through
 * RESTUtil.geraRespostaOptions with the origin header.
 */
package br.jus.tjap.ic.server.rest;

import br.jus.tjap.ic.Application;
import br.jus.tjap.ic.assinador.assinador.AssinadorViaRest;
import br.jus.tjap.ic.server.Resource;
import br.jus.tjap.ic.server.rest.modelo.RequisicaoAssinatura;
import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Classe REST para assinatura de arquivos
 * 
 *
 */
@Path("/assina")
@Consumes("application/json")
public class AssinaArquivoREST implements Resource {

	@OPTIONS
	@Path("/arquivo")
	public Response assinaArquivoOptions(@HeaderParam("origin") String origin) {
		return RESTUtil.geraRespostaOptions(origin);
	}

	@POST
	@Path("/arquivo")
	public Response assinaArquivo(RequisicaoAssinatura requisicao) {
		Resposta resposta = null;

		// A null body, or one failing isObjetoValido because versao or arquivos is empty, falls
		// through to a 400 reply.
		if (requisicao != null && requisicao.isObjetoValido()) {

			resposta = new Resposta(StatusHTTP.AGUARDANDO);
			String identificador = Application.adicionaResposta(resposta);
			// The identifier is set on the Resposta before the reply is built, so the client
			// receives the key it needs for /status.
			resposta.setIdentificador(identificador);
			new AssinadorViaRest(requisicao, identificador).inicializa();

			Response response = RESTUtil.geraResposta(resposta);

			System.out.println("################"+resposta.getIdentificador());
			return response;
		}

		resposta = new Resposta(StatusHTTP.ERRO, "Os parâmetros não foram enviados corretamente.");
		return RESTUtil.geraResposta(resposta, Response.Status.BAD_REQUEST);

	}

	@OPTIONS
	@Path("/status")
	public Response statusOptions(@HeaderParam("origin") String origin) {
		return RESTUtil.geraRespostaOptions(origin);
	}

	@GET
	@Path("/status/{identificador}")
	public Response status(@PathParam("identificador") String identificador) {
		Resposta resposta = null;

		// An identifier unknown to Application yields 500, not 404; an entry that is known but
		// holds null gets a separate 500 with a retry message.
		if (!Application.existeResposta(identificador)) {
			resposta = new Resposta(StatusHTTP.ERRO, "Código identificador não localizado.");
			return RESTUtil.geraResposta(resposta, Response.Status.INTERNAL_SERVER_ERROR);
		}

		resposta = (Resposta) Application.getInstance().getFilaResposta().get(identificador);

		if (resposta != null)
			return RESTUtil.geraResposta(resposta);

		resposta = new Resposta(StatusHTTP.ERRO, "Erro ao processar sua requisição. Tente executar a assinatura novamente.");
		return RESTUtil.geraResposta(resposta, Response.Status.INTERNAL_SERVER_ERROR);
	}
}
