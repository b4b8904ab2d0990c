package br.jus.tjap.ic.server;

import io.undertow.Undertow;
import io.undertow.servlet.api.DeploymentInfo;

import javax.servlet.ServletException;
import javax.ws.rs.core.Application;

import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * Servidor embarcado (Undertow + RESTEasy) configurado de forma fluente: publica a aplicação
 * JAX-RS informada em resourcesClass sob contextPath + appPath, no host e porta informados.
 * 
 *
 */
public class EmbeddedServer {

	private final String host;
	private final int port;
	private String contextPath = "/";
	private String deploymentName = "";
	private String appPath = "/";
	private Class<? extends Application> resourcesClass;

	public EmbeddedServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public EmbeddedServer contextPath(String contextPath) {
		this.contextPath = contextPath;
		return this;
	}

	public EmbeddedServer deploymentName(String deploymentName) {
		this.deploymentName = deploymentName;
		return this;
	}

	public EmbeddedServer appPath(String appPath) {
		this.appPath = appPath;
		return this;
	}

	public EmbeddedServer resourcesClass(Class<? extends Application> resourcesClass) {
		this.resourcesClass = resourcesClass;
		return this;
	}

	/**
	 * Implanta a aplicação e abre a porta. Qualquer falha (por exemplo, a porta já em uso) é
	 * devolvida como ServletException, depois de liberado o que já tinha sido iniciado.
	 */
	public void start() throws ServletException {
		ResteasyDeployment deployment = new ResteasyDeployment();
		deployment.setApplicationClass(resourcesClass.getName());

		UndertowJaxrsServer servidor = new UndertowJaxrsServer();
		DeploymentInfo implantacao = servidor.undertowDeployment(deployment, appPath)
				.setClassLoader(EmbeddedServer.class.getClassLoader())
				.setContextPath(contextPath)
				.setDeploymentName(deploymentName);
		try {
			servidor.deploy(implantacao);
			servidor.start(Undertow.builder().addHttpListener(port, host));
		} catch (RuntimeException e) {
			try {
				servidor.stop();
			} catch (RuntimeException e2) {
				e2.printStackTrace();
			}
			throw new ServletException("Não foi possível iniciar o serviço em " + host + ":" + port + ". " + e.getMessage(), e);
		}
	}
}
