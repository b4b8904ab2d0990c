package br.com.seldetra.comuns.cache.api;

import java.util.Map;
import java.util.Objects;

/**
 * Item (chave e valor) de um cache, devolvido por {@link Map#entrySet()}.
 *
 * @param <K>
 *            - A classe da chave.
 * @param <V>
 *            - A classe do valor.
 */
public class Entrada<K, V> implements Map.Entry<K, V> {

    private final K chave;

    private V valor;

    /**
     * Construtor.
     *
     * @param chave
     *            - Chave do item.
     * @param valor
     *            - Valor do item.
     */
    public Entrada(final K chave, final V valor) {
        this.chave = chave;
        this.valor = valor;
    }

    public K getKey() {
        return chave;
    }

    public V getValue() {
        return valor;
    }

    public V setValue(final V valor) {
        V anterior = this.valor;
        this.valor = valor;
        return anterior;
    }

    /**
     * Igualdade conforme o contrato de {@link Map.Entry#equals(Object)}.
     */
    @Override
    public boolean equals(final Object objeto) {
        if (!(objeto instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> outra = (Map.Entry<?, ?>) objeto;
        return Objects.equals(chave, outra.getKey()) && Objects.equals(valor, outra.getValue());
    }

    /**
     * Código conforme o contrato de {@link Map.Entry#hashCode()}.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(chave) ^ Objects.hashCode(valor);
    }
}
