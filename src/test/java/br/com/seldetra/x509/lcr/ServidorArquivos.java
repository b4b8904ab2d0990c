package br.com.seldetra.x509.lcr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * Servidor HTTP de teste em 127.0.0.1 (porta livre): cada caminho responde com bytes fixos ou
 * calculados a partir do corpo do pedido, e os pedidos por caminho são contados.
 */
public final class ServidorArquivos implements AutoCloseable {

	private final HttpServer servidor;

	private final Map<String, Function<byte[], byte[]>> respostas = new ConcurrentHashMap<String, Function<byte[], byte[]>>();

	private final Map<String, AtomicInteger> pedidos = new ConcurrentHashMap<String, AtomicInteger>();

	public ServidorArquivos() throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			String caminho = troca.getRequestURI().getPath();
			pedidos.computeIfAbsent(caminho, c -> new AtomicInteger()).incrementAndGet();
			Function<byte[], byte[]> resposta = respostas.get(caminho);
			byte[] corpo = resposta == null ? null : resposta.apply(IOUtils.toByteArray(troca.getRequestBody()));
			troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
			if (corpo != null) {
				troca.getResponseBody().write(corpo);
			}
			troca.close();
		});
		servidor.start();
	}

	/** Publica bytes fixos no caminho e devolve a URL. */
	public String publicar(String caminho, byte[] conteudo) {
		return publicar(caminho, pedido -> conteudo);
	}

	/** Publica uma resposta calculada a partir do corpo do pedido e devolve a URL. */
	public String publicar(String caminho, Function<byte[], byte[]> resposta) {
		respostas.put(caminho, resposta);
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
	}

	public int pedidos(String caminho) {
		AtomicInteger n = pedidos.get(caminho);
		return n == null ? 0 : n.get();
	}

	@Override
	public void close() {
		servidor.stop(0);
	}
}
