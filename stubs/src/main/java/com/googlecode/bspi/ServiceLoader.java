/*
 * Substituto (stand-in) da classe com.googlecode.bspi.ServiceLoader da biblioteca "bspi" (backport do SPI), que nenhum
 * repositório Maven serve. Só os membros chamados pelo projeto (PDDEFactory): load(Class) e typesIterator(), que dá as
 * classes (sem instanciá-las) listadas nos arquivos META-INF/services/<nome do serviço> do classpath.
 */
package com.googlecode.bspi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Localiza as classes provedoras de um serviço pelos arquivos META-INF/services.
 *
 * @param <S> tipo do serviço.
 */
public final class ServiceLoader<S> {

	private final Class<S> servico;

	private final ClassLoader carregador;

	private ServiceLoader( Class<S> servico, ClassLoader carregador ) {
		this.servico = servico;
		this.carregador = carregador;
	}

	/**
	 * Cria o localizador do serviço, usando o class loader de contexto da thread (ou, sem ele, o do serviço).
	 *
	 * @param servico interface ou classe do serviço.
	 * @return localizador dos provedores do serviço.
	 */
	public static <S> ServiceLoader<S> load( Class<S> servico ) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if( cl == null ) {
			cl = servico.getClassLoader();
		}
		return new ServiceLoader<S>( servico, cl );
	}

	/**
	 * Lê todos os arquivos META-INF/services do serviço, na ordem do classpath, ignorando comentários (#), linhas em
	 * branco e nomes repetidos.
	 *
	 * @return as classes provedoras, na ordem em que aparecem.
	 * @throws IllegalStateException se um arquivo não puder ser lido, uma classe não existir ou não for do serviço.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Class<S>> typesIterator() {
		final List<Class<S>> tipos = new ArrayList<Class<S>>();
		final List<String> nomes = new ArrayList<String>();
		try {
			final Enumeration<URL> arquivos = this.carregador.getResources( "META-INF/services/" + this.servico.getName() );
			while( arquivos.hasMoreElements() ) {
				final URL arquivo = arquivos.nextElement();
				try( BufferedReader leitor = new BufferedReader( new InputStreamReader( arquivo.openStream(), StandardCharsets.UTF_8 ) ) ) {
					for( String linha = leitor.readLine(); linha != null; linha = leitor.readLine() ) {
						final int comentario = linha.indexOf( '#' );
						final String nome = (comentario >= 0 ? linha.substring( 0, comentario ) : linha).trim();
						if( nome.isEmpty() || nomes.contains( nome ) ) {
							continue;
						}
						final Class<?> tipo = Class.forName( nome, false, this.carregador );
						if( !this.servico.isAssignableFrom( tipo ) ) {
							throw new IllegalStateException( nome + " não é um provedor de " + this.servico.getName() );
						}
						nomes.add( nome );
						tipos.add( (Class<S>) tipo );
					}
				}
			}
		} catch( final IOException | ClassNotFoundException e ) {
			throw new IllegalStateException( "Erro ao ler os provedores de " + this.servico.getName(), e );
		}
		return tipos.iterator();
	}
}
