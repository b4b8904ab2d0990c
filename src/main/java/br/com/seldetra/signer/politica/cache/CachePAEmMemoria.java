package br.com.seldetra.signer.politica.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.signer.politica.PoliticaAssinatura;

import java.util.List;

/**
 * Extensão da classe de cache de PAs que mantém as PAs em memória.
 * 
 * 
 */
public class CachePAEmMemoria extends CacheEmMemoria<String, PoliticaAssinatura> {

	/**
	 * Construtor padrão. É necessário chamar o método <code>put</code> para incluir as PAs desejadas.
	 * 
	 * @see <code>put</code>
	 */
	public CachePAEmMemoria() {
		super();
	}

	/**
	 * Adiciona as PAs informadas no parâmetro ao cache.
	 * 
	 * @param pas As políticas que serão contempladas.
	 */
	public CachePAEmMemoria(List<PoliticaAssinatura> pas) {
		// pas must not be null. Each PA is stored under its own OID, so a null element throws on
		// getOid.
		super();
		for (PoliticaAssinatura pa : pas) {
			this.put(pa.getOid(), pa);
		}
	}
}
