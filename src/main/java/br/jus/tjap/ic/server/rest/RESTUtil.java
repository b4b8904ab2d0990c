package br.jus.tjap.ic.server.rest;

import br.jus.tjap.ic.server.rest.modelo.Resposta;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Monta as respostas HTTP do serviço REST: a {@link Resposta} em JSON e os cabeçalhos de CORS,
 * para que a página web que chama o serviço possa ler a resposta.
 * 
 *
 */
public class RESTUtil {

	public static Response geraResposta(Resposta resposta) {
		return geraResposta(resposta, Response.Status.OK, null);
	}

	public static Response geraResposta(Resposta resposta, String origin) {
		return geraResposta(resposta, Response.Status.OK, origin);
	}

	public static Response geraResposta(Resposta resposta, Response.Status status) {
		return geraResposta(resposta, status, null);
	}

	public static Response geraResposta(Resposta resposta, Response.Status status, String origin) {
		return adicionaCabecalhosCors(Response.status(status).entity(resposta).type(MediaType.APPLICATION_JSON_TYPE), origin).build();
	}

	/**
	 * Resposta às requisições OPTIONS (pre-flight do navegador): só os cabeçalhos de CORS.
	 */
	public static Response geraRespostaOptions(String origin) {
		return adicionaCabecalhosCors(Response.ok(), origin).build();
	}

	/**
	 * Sem origem informada, qualquer origem é aceita.
	 */
	private static Response.ResponseBuilder adicionaCabecalhosCors(Response.ResponseBuilder builder, String origin) {
		return builder.header("Access-Control-Allow-Origin", origin != null && !"".equals(origin.trim()) ? origin : "*")
				.header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
				.header("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization, token");
	}
}
