/*
 * Marker annotation that binds JAX-RS filters and interceptors to the resources or methods that
 * carry it.
 */
package br.jus.tjap.ic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface CorsFilter {}
