package br.com.seldetra.comuns.cache.impl;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Cache que mantém seus valores em memória.
 *
 * @param <K>
 *            - A classe do valor da chave que identificará os itens do cache.
 * @param <V>
 *            - A classe do valor que será mantida nos itens do cache.
 */
public class CacheEmMemoria<K, V> extends EstrategiaDeCacheAbstract<K, V> {

    /**
     * Itens do cache. Chaves e valores não podem ser nulos.
     */
    private final Map<K, V> mapa = new Hashtable<K, V>();

    @Override
    public void clear() {
        mapa.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return mapa.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return mapa.containsValue(value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return mapa.entrySet();
    }

    @Override
    public V get(final Object key) {
        return mapa.get(key);
    }

    @Override
    public boolean isEmpty() {
        return mapa.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return mapa.keySet();
    }

    @Override
    public V put(final K key, final V value) {
        return mapa.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        mapa.putAll(m);
    }

    @Override
    public V remove(final Object key) {
        return mapa.remove(key);
    }

    @Override
    public int size() {
        return mapa.size();
    }

    @Override
    public Collection<V> values() {
        return mapa.values();
    }
}
