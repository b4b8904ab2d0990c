package br.jus.tjap.ic.server;

import javax.servlet.ServletException;

/**
 * Classe responsável por inicializar o servidor embarcado
 * 
 *
 */
public class Server {

	public void iniciaServico() throws ServletException {
		
		// The loopback address accepts only connections from this machine.
		new EmbeddedServer("127.0.0.1", 8989)
		.contextPath("/tucujuris-ic")
		.deploymentName("tucujuris-ic")
		.appPath("/api")
		.resourcesClass(ResourceFactory.class)
		.start();
	}
	
	public static void main(String[] args) {
		try {
			new Server().iniciaServico();
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}
	
	public void paraServico() {
		
	}
}
