package br.com.seldetra.x509.baixador;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;

import java.net.Proxy;
import java.net.URL;

/**
 * Base dos baixadores de objetos publicados na rede (LPAs, políticas de assinatura...): baixa o
 * arquivo, converte no objeto e o guarda no cache, de onde ele é reaproveitado enquanto não expirar.
 *
 * @param <K> Chave do objeto no cache
 * @param <V> Objeto baixado
 */
public abstract class BaixadorBase<K, V> {

	/** Tempo limite padrão das conexões, em milissegundos. */
	private static final int TEMPO_LIMITE_PADRAO = 120000;

	/**
	 * Cache dos objetos baixados.
	 */
	protected EstrategiaDeCacheAbstract<K, V> cache;

	private int timeout = TEMPO_LIMITE_PADRAO;

	private Proxy proxy;

	/**
	 * @param cache Cache dos objetos baixados
	 */
	public BaixadorBase(EstrategiaDeCacheAbstract<K, V> cache) {
		this.cache = cache;
	}

	/**
	 * Baixa o objeto do endereço e o guarda no cache com a sua chave.
	 * 
	 * @param endereco Endereço do arquivo
	 * @return Objeto baixado
	 * @throws Exception Falha no download ou na conversão
	 */
	public V baixar(URL endereco) throws Exception {
		V objeto = toObjeto(baixarArquivo(endereco));
		cache.put(getChave(objeto), objeto);
		return objeto;
	}

	/**
	 * Obtém o objeto do cache ou, se ele não estiver lá ou estiver expirado, baixa do endereço.
	 * 
	 * @param chave Chave do objeto no cache
	 * @param endereco Endereço do arquivo
	 * @return Objeto do cache ou baixado
	 * @throws Exception Falha no download ou na conversão
	 */
	public V baixar(K chave, URL endereco) throws Exception {
		V objeto = cache.get(chave);
		if (objeto == null || isExpirado(objeto)) {
			objeto = baixar(endereco);
		}
		return objeto;
	}

	/**
	 * Converte os bytes baixados no objeto.
	 */
	protected abstract V toObjeto(byte[] bytes) throws Exception;

	/**
	 * @return Chave com que o objeto é guardado no cache
	 */
	protected abstract K getChave(V objeto);

	/**
	 * @return true se o objeto do cache não deve mais ser usado
	 */
	protected abstract boolean isExpirado(V objeto);

	/**
	 * Baixa o arquivo do endereço por HTTP ou HTTPS.
	 */
	protected byte[] baixarArquivo(URL endereco) throws ExcecaoComunicacao {
		ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
		comunicacao.setTimeOut(getTimeout());
		if (getProxy() != null) {
			comunicacao.setProxy(getProxy());
		}
		return comunicacao.baixarArquivo(endereco);
	}

	/**
	 * @return Tempo limite das conexões, em milissegundos
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @return Proxy das conexões, ou nulo para usar o do sistema
	 */
	public Proxy getProxy() {
		return proxy;
	}
}
