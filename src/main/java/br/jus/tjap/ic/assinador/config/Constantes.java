/*
 * Fixed settings: an X.YY version string plus a server address, port, context path, REST path and
 * deployment name.
 */
package br.jus.tjap.ic.assinador.config;

public class Constantes {

	public final static String VERSAO = "0.17"; /* Formato X.YY (versão maior e menor) */
	
	public final static String SERVER_IP = "0.0.0.0";
	public final static int SERVER_PORT = 8989;
	public final static String SERVER_CONTEXT_PATH = "/tucujuris-ic";
	public final static String SERVER_REST_PATH = "/api"; 
	public final static String SERVER_DEPLOY_NAME = "tucujuris-ic";
	
}
