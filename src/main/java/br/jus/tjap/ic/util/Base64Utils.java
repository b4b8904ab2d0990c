package br.jus.tjap.ic.util;

import java.util.Base64;

/**
 * Codificação Base64 (alfabeto padrão, com preenchimento e sem quebras de linha). Na decodificação,
 * quebras de linha e espaços do texto são ignorados. Entrada nula devolve nulo.
 * 
 *
 */
public class Base64Utils {

	public static byte[] base64Decode(String base64) {
		if (base64 == null) {
			return null;
		}
		return Base64.getMimeDecoder().decode(base64);
	}

	public static String base64Encode(byte[] dados) {
		if (dados == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(dados);
	}
}
