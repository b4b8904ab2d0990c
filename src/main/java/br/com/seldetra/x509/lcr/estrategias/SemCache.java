package br.com.seldetra.x509.lcr.estrategias;

/**
 * Estratégia que não guarda nada: todo objeto é baixado de novo.
 */
public class SemCache<K, V> implements EstrategiaDeCache<K, V> {

	public V obter(K chave) {
		return null;
	}

	public void guardar(K chave, V valor) {
	}
}
