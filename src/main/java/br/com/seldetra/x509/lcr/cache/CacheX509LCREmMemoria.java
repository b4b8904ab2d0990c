package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementa o uso de cache de LCRs específicos para os certificados assinantes,
 * utilizando chaves no formato: Chave da Autoridade + "_" + número da LCR
 */
public class CacheX509LCREmMemoria extends CacheEmMemoria<String, X509LCR> implements ICacheX509LCR {

	/**
	 * Mapa que associa a chave da autoridade às chaves das LCRs (Chave da Autoridade + "_" + número LCR).
	 */
	private Map<String, List<String>> mapaChavesPorAutoridade = new Hashtable<String, List<String>>();

	/**
	 * Cria uma cache vazio
	 */
	public CacheX509LCREmMemoria() {
	}

	/**
	 * Cria uma cache a partir de uma lista de LCR em memória.
	 * As LCR devem ter seu atributo de chave de autoridade
	 * definido para poder extrair a chave respectiva.
	 *
	 * @param lista Lista de LCR em memória
	 */
	public CacheX509LCREmMemoria(List<X509LCR> lista) {
		// Each LCR is stored under its own authority key; when that key is null, put uses the
		// issuer name hash instead.
		for (X509LCR lcr : lista) {
			this.put(lcr.getChaveDaAutoridade(), lcr);
		}
	}

	@Override
	public boolean containsKey(Object key) {
		// This checks authority keys only, not the internal "authority_number" keys under which
		// the LCRs are stored.
		return mapaChavesPorAutoridade.containsKey(key);
	}

	@Override
	public X509LCR get(Object key) {
		// An authority key resolves to the first LCR registered for it, not the most recent one.
		return super.get(chaveInterna(key));
	}

	/**
	 * Obtém o conjunto de chaves das autoridades emissoras.
	 */
	public Set<String> keySet() {
		return mapaChavesPorAutoridade.keySet();
	}

	@Override
	public X509LCR put(String key, X509LCR value) {
		if (key == null) {
			key = UteisCache.getChaveDN(value);
		}
		// This is looked up before storing, so it returns the first LCR already held for the
		// authority, or null.
		X509LCR anterior = get(key);
		BigInteger numLCR = UteisCache.getNumeroLCR(value);
		Object chave = key;
		if (chave == null) {
			chave = value.getChaveDaAutoridade();
		}
		// For authority key "AB" and LCR number 15 the internal key is "AB_15".
		String chaveLCR = chave.toString() + "_" + numLCR;
		super.put(chaveLCR, value);
		List<String> cacheChaves = mapaChavesPorAutoridade.get(key);
		if (cacheChaves == null) {
			cacheChaves = new ArrayList<String>();
		}
		// Keys are appended without a duplicate check, so putting the same LCR twice makes getAll
		// return it twice.
		cacheChaves.add(chaveLCR);
		mapaChavesPorAutoridade.put(key, cacheChaves);
		return anterior;
	}

	@Override
	public X509LCR remove(Object key) {
		String chave = chaveInterna(key);
		Iterator<List<String>> listas = mapaChavesPorAutoridade.values().iterator();
		while (listas.hasNext()) {
			List<String> chaves = listas.next();
			chaves.removeAll(Collections.singleton(chave));
			if (chaves.isEmpty()) {
				listas.remove();
			}
		}
		return super.remove(chave);
	}

	@Override
	public void clear() {
		mapaChavesPorAutoridade.clear();
		super.clear();
	}

	/**
	 * Maps an authority key to its first LCR key; any other key, including an internal one, is
	 * used unchanged. A null key throws NullPointerException.
	 */
	private String chaveInterna(Object key) {
		List<String> entrada = mapaChavesPorAutoridade.get(key.toString());
		String chave = key.toString();
		if (entrada != null && !entrada.isEmpty()) {
			chave = entrada.get(0);
		}
		return chave;
	}

	/**
	 * Monta a chave de LCR concatenando a chave da autoridade e o número da LCR
	 *
	 * @param chave Chave da Autoridade Emissora
	 * @param lcr LCR utilizada para extrair o número da LCR.
	 * @return Chave da LCR
	 */
	@SuppressWarnings("unused")
	private static String montarChave(Object chave, X509LCR lcr) {
		BigInteger numLCR = UteisCache.getNumeroLCR(lcr);
		Object chaveConstr = chave;
		if (chaveConstr == null) {
			chaveConstr = lcr.getChaveDaAutoridade();
		}
		String chaveLCR = chaveConstr.toString() + "_" + numLCR;
		return chaveLCR;
	}

	@SuppressWarnings("unused")
	private void adicionarChave(final String chaveAutoridade, final String chaveLCR) {
		List<String> cacheChaves = mapaChavesPorAutoridade.get(chaveAutoridade);

		if (cacheChaves == null) {
			cacheChaves = new ArrayList<String>();
		}

		cacheChaves.add(chaveLCR);
		mapaChavesPorAutoridade.put(chaveAutoridade, cacheChaves);
	}

	/**
	 * Obtém todas as LCRs em memória associadas à chave da autoridade.
	 */
	public Collection<X509LCR> getAll(Object key) {
		// Returns null, not an empty collection, when the authority has no LCR.
		List<String> chaves = mapaChavesPorAutoridade.get(key);
		if (chaves != null && !chaves.isEmpty()) {
			List<X509LCR> lista = new ArrayList<X509LCR>(chaves.size());
			for (String valor : chaves) {
				lista.add(super.get(valor));
			}
			return lista;
		}
		return null;
	}

	@Override
	public List<X509LCR> getLCRs(List<X509Certificado> certificadosAutoridades) {
		// Prepara a lista de retorno.
		List<X509LCR> lista = new ArrayList<X509LCR>(Math.max(certificadosAutoridades.size() - 1, 0));
		// The capacity assumes one self-signed root in the chain; the max keeps it at zero for an
		// empty list.
		for (X509Certificado cert : certificadosAutoridades) {
			// Ignora certificado autoassinado
			if (cert.isAutoAssinado()) {
				continue;
			}
			// Vê se já existe.
			String chave = cert.getChaveDaAutoridade();
			// Certificates without an authority key are skipped, without trying the issuer name
			// hash.
			if (chave != null) {
				X509LCR lcr = this.melhorLCR(chave);
				if (lcr == null) {
					chave = UteisCache.getChaveDN(cert);
					// Problemas seria a autoassinatura, logo, não pode ter mais nada antes.
					lcr = this.melhorLCR(chave);
				}
				if (lcr != null) {
					lista.add(lcr);
				}
			}
		}
		return lista;
	}

	/**
	 * Procura a melhor LCR contida em memória de acordo com a chave dada.
	 *
	 * @param chave Chave da Autoridade Emissora
	 * @return Melhor LCR disponível.
	 */
	private X509LCR melhorLCR(String chave) {
		X509LCR melhor = null;
		// The latest publication date wins; on a tie the LCR inserted first is kept.
		Collection<X509LCR> lcrs = this.getAll(chave);
		if (lcrs != null && !lcrs.isEmpty()) {
			Iterator<X509LCR> iterador = lcrs.iterator();
			while (iterador.hasNext()) {
				if (melhor == null) {
					melhor = iterador.next();
				} else {
					X509LCR lcr = iterador.next();
					if (lcr.getDataPublicacao().after(melhor.getDataPublicacao())) {
						melhor = lcr;
					}
				}
			}
		}
		return melhor;
	}

	public List<X509LCR> getLCRs(List<X509Certificado> certificadosAutoridades, Date dataVerificarRevogacao) {
		// Prepara a lista de retorno.
		List<X509LCR> lista = new ArrayList<X509LCR>(Math.max(certificadosAutoridades.size() - 1, 0));
		for (X509Certificado cert : certificadosAutoridades) {
			// Ignora certificado autoassinado
			if (cert.isAutoAssinado()) {
				continue;
			}
			// Vê se já existe.
			String chave = cert.getChaveDaAutoridade();
			if (chave != null) {
				X509LCR lcr = this.lcrValidaNaData(chave, cert, dataVerificarRevogacao);
				if (lcr == null) {
					chave = UteisCache.getChaveDN(cert);
					// Problemas seria a autoassinatura, logo, não pode ter mais nada antes.
					lcr = this.lcrValidaNaData(chave, cert, dataVerificarRevogacao);
				}
				if (lcr != null) {
					lista.add(lcr);
				}
			}
		}
		return lista;
	}

	/**
	 * The limit is the earlier of the certificate end and now, raised to the verification date
	 * when that is later. A certificate that ended last month, checked for today, gives today; one
	 * still valid, checked for last week, gives now.
	 */
	private X509LCR lcrValidaNaData(String chaveDaAutoridade, X509Certificado cert, Date dataVerificarRevogacao) {
		X509LCR lcrMemoria = null;
		Collection<X509LCR> lcrs = this.getAll(chaveDaAutoridade);
		// cria a data limite da relação válida entre o certificado e sua LCR em memória
		Date dataMemoria = cert.getDataTermino();
		Date agora = new Date();
		if ((dataMemoria.after(agora))) {
			dataMemoria = agora;
		}
		if (dataVerificarRevogacao.after(dataMemoria)) {
			dataMemoria = dataVerificarRevogacao;
		}
		// itera sobre as lcrs em memória para a chave, pega a melhor dentro da data limite.
		if (lcrs != null && !lcrs.isEmpty()) {
			// Only LCRs published strictly before the limit count; among them the latest wins.
			for (X509LCR lcr : lcrs) {
				// verifica se LCR foi publicada antes da data limite
				// Pega a mais recente com relação à data limite
				if ((lcr.getDataPublicacao().before(dataMemoria))
						&& (lcrMemoria == null || lcr.getDataPublicacao().after(lcrMemoria.getDataPublicacao()))) {
					lcrMemoria = lcr;
				}
			}
		}
		return lcrMemoria;
	}
}
