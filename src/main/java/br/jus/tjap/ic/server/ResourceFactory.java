/*
 * Declares the JAX-RS application for the embedded REST service: the four resource classes, the
 * CORS interceptor and the Jackson 1 JSON provider.
 */
package br.jus.tjap.ic.server;

import br.jus.tjap.ic.CorsInterceptor;
import br.jus.tjap.ic.server.rest.AllRequestREST;
import br.jus.tjap.ic.server.rest.AssinaArquivoREST;
import br.jus.tjap.ic.server.rest.DadosCertificadoREST;
import br.jus.tjap.ic.server.rest.StatusServicoREST;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJacksonProvider;

/**
 * Aplicação JAX-RS do serviço: entrega cada {@link Resource} REST, o interceptador de CORS e o
 * provedor JSON (Jackson 1).
 * 
 *
 */
public class ResourceFactory extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		// A new set is built on every call. The runtime instantiates each listed class, so a
		// resource or provider left out here can never be reached.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(AllRequestREST.class);
		classes.add(AssinaArquivoREST.class);
		classes.add(DadosCertificadoREST.class);
		classes.add(StatusServicoREST.class);
		classes.add(CorsInterceptor.class);
		classes.add(ResteasyJacksonProvider.class);
		return classes;
	}
}
