package br.com.seldetra.comuns.cache.api;

import java.util.Map;

/**
 * Estratégia de cache: um {@link Map} cujo armazenamento dos itens é decidido pela
 * subclasse (em memória, em arquivos, etc.).
 *
 * @param <K>
 *            - A classe do valor da chave que identificará os itens do cache.
 * @param <V>
 *            - A classe do valor que será mantida nos itens do cache.
 */
public abstract class EstrategiaDeCacheAbstract<K, V> implements Map<K, V> {
}
