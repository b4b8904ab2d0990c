/*
 * JAX-RS writer interceptor that applies, through @CorsFilter, to responses written by annotated
 * resources. Its aroundWriteTo body does nothing with the context.
 */
package br.jus.tjap.ic;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

@CorsFilter
public class CorsInterceptor implements WriterInterceptor {

	public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {
	}
}
