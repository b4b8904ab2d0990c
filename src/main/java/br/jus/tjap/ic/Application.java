/*
 * Holds one process-wide map of Resposta objects keyed by random 16-character identifiers.
 * adicionaResposta stores a response under a new identifier and returns that identifier, and
 * existeResposta checks whether an identifier is present. Both reach the map through getInstance,
 * which creates the single instance on first use.
 */
package br.jus.tjap.ic;

import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Application implements Serializable {
	private static final long serialVersionUID = 172865682712876351L;
	private Map<String, Resposta> filaResposta = new HashMap<String, Resposta>();
	private static Application application;

	public static Application getInstance(){
		if (application == null) {
			application = new Application();
		}
		return application;
	}

	public Map<String, Resposta> getFilaResposta() {
		return filaResposta;
	}

	public static String adicionaResposta(Resposta resposta){
		// Nothing here checks for collisions, so an identifier already in the map would have its
		// response replaced.
		String identificador = Util.geraStringRandomica(16);
		getInstance().getFilaResposta().put(identificador, resposta);

		return identificador;
	}

	public static boolean existeResposta(String identificador){
		return getInstance().getFilaResposta().containsKey(identificador);
	}
}
