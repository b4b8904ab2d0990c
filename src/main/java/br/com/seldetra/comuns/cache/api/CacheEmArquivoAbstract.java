package br.com.seldetra.comuns.cache.api;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe base para caches que mantêm seus valores nos arquivos.
 *
 * @param <K>
 *            - A classe do valor da chave que identificará os itens do cache.
 * @param <V>
 *            - A classe do valor que será mantida nos itens do cache.
 */
public abstract class CacheEmArquivoAbstract<K, V> extends EstrategiaDeCacheAbstract<K, V> {
    /**
     * Caminho para o diretório em que o cache está armazenado.
     */
    protected File                            diretorioCache;

    /**
     * Opcional. Usado para filtrar apenas arquivos de cache válidos.
     */
    protected final FileFilter                filtro;

    /**
     * Mapa que associará o valor da chave ao nome do arquivo correspondente.
     */
    protected Hashtable<K, String>            mapaDeArquivos = new Hashtable<K, String>();

    /**
     * Construtor.
     * 
     * @param urlCache
     *            - Não pode ser nulo.
     * @param filtro
     *            - Opcional, usado para filtrar somente os arquivos do cache.
     * @throws ExcecaoCache
     *             - Se houver problemas ao criar ou popular o cache.
     */
    public CacheEmArquivoAbstract(final String urlCache, final FileFilter filtro) throws ExcecaoCache {
        // An empty path is rejected the same way as null, so diretorioCache always names some
        // concrete location.
        if ((urlCache == null) || ("".equals(urlCache))) {
            throw new NullPointerException("A URL do cache não pode ser nula");
        }
        diretorioCache = new File(urlCache);
        // mkdirs() also returns false when the directory already exists, so exists() tells
        // "already there" apart from a real creation failure.
        if (!diretorioCache.mkdirs() && !diretorioCache.exists()) {
            throw new ExcecaoCache("Não foi possível criar o arquivo '" + urlCache + "' ou um de seus subdiretórios");
        }
        // An existing plain file also passes the check above, so this test is still needed.
        if (!diretorioCache.isDirectory()) {
            throw new ExcecaoCache("O cache não pode ser um arquivo");
        }
        // filtro must be assigned before popularCache(), because getArquivos() reads it. Subclass
        // fields set in the subclass constructor are not yet assigned while popularCache() runs.
        this.filtro = filtro;
        popularCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        for (File arquivo : getArquivos()) {
            try {
                // Only files matching filtro are deleted. The map is emptied afterwards regardless
                // of the outcome.
                if (!arquivo.delete()) {
                    arquivo.deleteOnExit();
                }
            } catch (Throwable e) {
                // Se não for possível apagar agora, apaga ao encerrar a JVM.
                arquivo.deleteOnExit();
            }
        }
        mapaDeArquivos.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey(final Object key) {
        // Membership is answered from the in-memory map only; the disk is not consulted.
        return mapaDeArquivos.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsValue(final Object value) {
        return values().contains(value);
    }

    /**
     * Copia os bytes de um stream de entrada para outro.
     * 
     * @param streamOrigem
     *            - Onde os dados estão atualmente
     * @param streamDestino
     *            - Para onde os dados serão copiados
     * @throws IOException
     *             - Se houver erro nos streams.
     */
    protected void copiarDados(final InputStream streamOrigem, final OutputStream streamDestino) throws IOException {
        // If either stream is null, nothing is copied and neither stream is closed.
        if (streamOrigem != null && streamDestino != null) {
            try {
                byte[] buffer = new byte[4096];
                int bytes;
                while ((bytes = streamOrigem.read(buffer)) != -1) {
                    streamDestino.write(buffer, 0, bytes);
                }
            } finally {
                // Both streams are closed even when read or write fails, so callers must not reuse
                // them.
                fecharStreams(streamOrigem);
                fecharStreams(streamDestino);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> entrySet = new HashSet<Map.Entry<K, V>>(size());
        for (final K key : keySet()) {
            // Each value is read back from disk through get(), so a key whose file is gone yields
            // a null value.
            entrySet.add(new Entrada<K, V>(key, get(key)));
        }
        return entrySet;
    }

    /**
     * Escreve o valor no cache.
     * 
     * @param nomeDoArquivo
     *            - Usado para identificar o valor. Utilize {@link CacheEmArquivoAbstract#getNomeDoArquivo(Object)}
     * @param valor
     *            - Não pode ser nulo.
     */
    protected abstract void escreverArquivo(String nomeDoArquivo, V valor);

    /**
     * Utilitário interno para fechar streams ignorando erros.
     * 
     * @param stream
     *            - Streams a serem fechados.
     */
    protected void fecharStreams(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignorada) {
                // Erro ao fechar é ignorado.
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get(final Object key) {
        String nomeDoArquivo = mapaDeArquivos.get(key);
        if (nomeDoArquivo == null) {
            return null;
        }
        return lerArquivo(nomeDoArquivo);
    }

    /**
     * Recupera a lista de arquivos do cache.
     * 
     * @return Vetor de arquivos, possivelmente vazio.
     */
    protected File[] getArquivos() {
        return diretorioCache.listFiles(filtro);
    }

    /**
     * Obtém o nome do arquivo a partir da chave.
     *
     * @param key
     *            - Chave associada ao valor. Não pode ser nulo.
     * @return Nome do arquivo correspondente a chave.
     */
    protected String getNomeDoArquivo(final Object key) {
        // Every character outside [A-Za-z0-9_] is dropped and the rest is upper-cased. For
        // example, "a-b.c" becomes "ABC". Keys that differ only in punctuation or case, such as
        // "a-b" and "AB", share one file name.
        return key.toString().replaceAll("\\W", "").toUpperCase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keySet() {
        return mapaDeArquivos.keySet();
    }

    /**
     * Lê o valor no cache.
     * 
     * @param nomeDoArquivo
     *            - Usado para identificar o valor. Utilize {@link CacheEmArquivoAbstract#getNomeDoArquivo(Object)}.
     * @return Valor associado ao arquivo de cache. Se o arquivo não existir, retorna nulo.
     */
    protected abstract V lerArquivo(String nomeDoArquivo);

    /**
     * Lê os dados do arquivo ou cria arquivos para os dados estáticos.
     */
    protected abstract void popularCache();

    /**
     * {@inheritDoc}
     */
    @Override
    public V put(final K key, final V value) {
        // The old entry is removed before writing. Removing it afterwards would delete the file
        // just written whenever the old and new names match. It also supplies the previous value
        // to return.
        V anterior = remove(key);
        String nomeDoArquivo = getNomeDoArquivo(key);
        escreverArquivo(nomeDoArquivo, value);
        // The key is mapped only after escreverArquivo returns, so a write that throws leaves the
        // key absent.
        mapaDeArquivos.put(key, nomeDoArquivo);
        return anterior;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll(final Map<? extends K, ? extends V> mapa) {
        for (final Map.Entry<? extends K, ? extends V> entrada : mapa.entrySet()) {
            put(entrada.getKey(), entrada.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(final Object key) {
        String nomeDoArquivo = mapaDeArquivos.get(key);
        if (nomeDoArquivo == null) {
            return null;
        }
        // The map entry is dropped before the file is removed, so the key is gone even if
        // removerArquivo returns null.
        mapaDeArquivos.remove(key);
        return removerArquivo(nomeDoArquivo);
    }

    /**
     * Remove o arquivo do disco.
     * 
     * @param nomeDoArquivo
     *            - Nome do arquivo. Utilize {@link CacheEmArquivoAbstract#getNomeDoArquivo(Object)} para montar
     *            o nome.
     * @return Valor associado ao arquivo de cache. Se o arquivo não existir, retorna nulo.
     */
    protected abstract V removerArquivo(final String nomeDoArquivo);

    /**
     * Salva o conteúdo do stream no arquivo.
     * 
     * @param arquivo
     *            - não pode ser nulo.
     * @param dados
     *            - não pode ser nulo.
     */
    protected void salvarArquivo(final File arquivo, final InputStream dados, Logger log) {
        try {
            // A failure to open the file is also an IOException. It is only logged, and only when
            // log is not null. The caller is never told.
            copiarDados(dados, new FileOutputStream(arquivo));
        } catch (IOException e) {
            fecharStreams(dados);
            if (log != null) {
                log.log(Level.WARNING, "Erro ao salvar arquivo '" + arquivo + "': " + e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        // The size counts the entries in mapaDeArquivos, matching keySet() and values().
        return mapaDeArquivos.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<V> values() {
        List<V> valores = new ArrayList<V>(size());
        for (final K key : keySet()) {
            valores.add(get(key));
        }
        return valores;
    }
}
