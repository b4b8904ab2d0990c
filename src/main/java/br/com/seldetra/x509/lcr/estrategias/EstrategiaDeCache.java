package br.com.seldetra.x509.lcr.estrategias;

/**
 * Estratégia de cache dos objetos baixados (por exemplo, LCRs indexadas pela URL de onde vieram).
 *
 * @param <K> Chave que identifica o objeto
 * @param <V> Objeto guardado
 */
public interface EstrategiaDeCache<K, V> {

	/**
	 * @param chave Chave do objeto
	 * @return Objeto guardado, ou nulo se não houver
	 */
	V obter(K chave);

	/**
	 * @param chave Chave do objeto
	 * @param valor Objeto a guardar
	 */
	void guardar(K chave, V valor);
}
