/*
 * Hosts one servlet on localhost in an embedded Undertow server, mapping every path under the root
 * context to TJAPServlet. main probes the port with emExecucao and starts a server only if the
 * port is free, keeping the instance in a static field. pararServidor stops that server.
 */
package br.jus.tjap.ic.assinador.assinador;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.ServletInfo;

import java.io.IOException;
import java.net.ServerSocket;

import javax.servlet.ServletException;

/**
 * Servidor rodando as portas expostas em "ServletServer.Configuracao".
 *
 */
public class ServletServer {
	 private Undertow server;

	private static ServletServer sServer;

	/**
	 * Fixed port, host and context path; emExecucao probes the same port that the listener binds.
	 */
	private static final class Configuracao {
		/**
		 * porta em que o servidor ira rodar.
		 */
		public static final int PORTA = 8765;
		/**
		 * host em que o servidor ira rodar.
		 */
		public static final String HOST = "localhost";
		/**
		 * raiz da web em que o servidor ira rodar.
		 */
		public static final String CONTEXT_PATH = "/";
	}

	public static void main(final String[] args) {
			if(emExecucao()){
				System.out.println("O servico ja esta em execucao");
			} else {
				if (sServer == null) {
					sServer = new ServletServer();
				}
		
				sServer.iniciarServidor();
			}
	}

	/**
	 * Deploys the servlet, starts the deployment and uses its handler for a listener on the
	 * configured host and port. Any failure is printed and rethrown unchecked, so the success
	 * message prints only after start returns.
	 */
	public void iniciarServidor(){
		try {
			//SERVLET
			final DeploymentInfo servletBuilder = Servlets.deployment()
					.setClassLoader(ServletServer.class.getClassLoader())
					.setContextPath(Configuracao.CONTEXT_PATH)
					.setDeploymentName("tucujurisic.war")
					.addServlets(
							Servlets.servlet("TJAPServlet", TJAPServlet.class).addMapping("/*")
							);


			final DeploymentManager manager = Servlets.defaultContainer().addDeployment(servletBuilder);
			manager.deploy();

			this.server = Undertow.builder()
					.addListener(Configuracao.PORTA, Configuracao.HOST)
					.setHandler(manager.start())
					.build();

			this.server.start();


		} catch (ServletException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		System.out.println("Servidor iniciado com sucesso");
	}
	
	/**
	 * Any failure to bind the port counts as the service already running, even when another
	 * program holds it. A successful bind is closed at once so that the real server can take the
	 * port.
	 */
	public static boolean emExecucao(){
		ServerSocket s = null;
		try {
			s = new ServerSocket(Configuracao.PORTA);
			return false;
		} catch (Exception e) {
			return true;
		} finally{
			try {
				if(s != null && !s.isClosed()){
					s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void status() {
		if(!emExecucao()){
			System.out.println("Servico nao esta em execucao");
		}else{
			System.out.println("Em execucao");
		}
	}	

	/**
	 * Errors during stop are ignored, and the message prints even when no server was started.
	 */
	public void pararServidor(){
		if(this.server != null){
			try{
				this.server.stop();
			}catch(Exception e){

			}
		}
		System.out.println("Servidor paralizado com sucesso");
	}
}
