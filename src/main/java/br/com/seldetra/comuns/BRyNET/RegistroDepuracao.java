package br.com.seldetra.comuns.BRyNET;

import java.util.logging.Logger;

/**
 * Registro de depuracao da comunicacao (proxy, tempo limite, SSL): cada linha
 * informada vira uma mensagem de log no nivel FINE.
 */
public final class RegistroDepuracao {

	private static Logger logger = Logger.getLogger(RegistroDepuracao.class.getName());

	/**
	 * Registra as linhas informadas.
	 * 
	 * @param linhas mensagens de depuracao
	 */
	public static void registrar(String... linhas) {
		for (String linha : linhas) {
			logger.fine(linha);
		}
	}
}
