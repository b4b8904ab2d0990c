/*
 * Tests ComunicacaoHTTP against an in-process JDK HTTP server on loopback. The tests cover
 * downloads to memory and to disk, raw POSTs, multipart uploads with cookies, proxies with and
 * without Basic credentials, and read and connect timeouts. Each test registers its own handler
 * contexts on a fresh server. Teardown clears the JVM-wide Authenticator and proxy properties,
 * because proxy settings outlive the instance that set them. The static helpers responder and
 * partes are shared with the HTTPS test and used to check multipart bodies.
 */
package br.com.seldetra.comuns.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComunicacaoHTTPTest {

	private HttpServer servidor;
	private String base;

	@BeforeEach
	void iniciar() throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.start();
		base = "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	@AfterEach
	void parar() {
		servidor.stop(0);
		// Proxy setup changes the default Authenticator and these system properties for the whole
		// JVM, so they are cleared between tests.
		Authenticator.setDefault(null);
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword", "http.auth.ntlm.domain" }) {
			System.clearProperty(p);
		}
	}

	static void responder(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
		if (tipo != null) {
			troca.getResponseHeaders().add("Content-Type", tipo);
		}
		// A length of -1 tells the JDK server there is no body, while 0 would mean a chunked body
		// of unknown length.
		troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
		troca.getResponseBody().write(corpo);
		troca.close();
	}

	@Test
	void baixaArquivoParaBytesEParaDisco(@TempDir File dir) throws Exception {
		byte[] lcr = "conteudo da LCR".getBytes();
		servidor.createContext("/ac.crl", t -> responder(t, 200, "application/pkix-crl", lcr));
		ComunicacaoHTTP http = new ComunicacaoHTTP();

		assertArrayEquals(lcr, http.baixarArquivo(base + "/ac.crl"));
		assertEquals("application/pkix-crl", http.getContentType());
		assertEquals(lcr.length, http.getTamanhoDadosASeremRecebidos());

		File pasta = new File(dir, "lcrs/ac");
		// The folder lcrs/ac does not exist yet, so the download must create missing directories.
		http.baixarArquivo(base + "/ac.crl", pasta.getPath(), "ac.crl");
		assertArrayEquals(lcr, Files.readAllBytes(new File(pasta, "ac.crl").toPath()));

		// A 404 is raised as ExcecaoAbrirConexao; the status stays readable afterwards, and the
		// message includes the code.
		ExcecaoAbrirConexao erro = assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo(new URL(base + "/falta.crl")));
		assertEquals(404, http.getResponseCode());
		assertTrue(erro.getMessage().contains("404"), erro.getMessage());
		// A string with no scheme is not a valid URL and also fails as ExcecaoAbrirConexao.
		assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo("ac.crl"));
	}

	@Test
	void enviaBytesELeRespostaStatusECabecalhos() throws Exception {
		servidor.createContext("/tsa", t -> {
			byte[] pedido = t.getRequestBody().readAllBytes();
			// Echoes the request's Content-Type in a response header, so the test can see what the
			// client sent.
			t.getResponseHeaders().add("X-Tipo-Recebido", t.getRequestHeaders().getFirst("Content-Type"));
			responder(t, 200, "application/timestamp-reply", ("carimbo de " + new String(pedido)).getBytes());
		});
		servidor.createContext("/quebrado", t -> responder(t, 500, null, new byte[0]));
		ComunicacaoHTTP http = new ComunicacaoHTTP();

		byte[] resposta = http.trocarArquivos(new URL(base + "/tsa"), "hash".getBytes(), "application/timestamp-query");
		assertEquals("carimbo de hash", new String(resposta));
		assertEquals(200, http.getResponseCode());
		assertEquals("OK", http.getResponseMessage());
		assertEquals("application/timestamp-reply", http.getContentType());
		// The JDK server's Headers normalizes names to an initial capital followed by lower case,
		// which is why this key is used.
		assertEquals(Arrays.asList("application/timestamp-query"), http.getHeaderFields().get("X-tipo-recebido"));

		assertThrows(ExcecaoAbrirConexao.class, () -> http.trocarArquivos(new URL(base + "/quebrado"), "hash".getBytes(), "application/timestamp-query"));
		assertEquals(500, http.getResponseCode());
	}

	/** Lista as partes de um corpo multipart/form-data como campo|arquivo|tipo|conteudo. */
	static String partes(String tipo, byte[] corpo) {
		// The boundary follows the 9 characters of "boundary="; each delimiter in the body is that
		// value prefixed with two hyphens.
		String fronteira = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
		Pattern cabecalho = Pattern.compile("name=\"(.*?)\"; filename=\"(.*?)\"\r\nContent-Type: (\\S+)");
		StringBuilder lista = new StringBuilder();
		// ISO-8859-1 maps each byte to one char, so binary content survives the round trip. The
		// preamble and the closing "--" have no blank line and are skipped by fim > 0.
		for (String parte : new String(corpo, ISO_8859_1).split(Pattern.quote(fronteira))) {
			int fim = parte.indexOf("\r\n\r\n");
			if (fim > 0) {
				Matcher m = cabecalho.matcher(parte.substring(0, fim));
				assertTrue(m.find(), parte);
				// The content runs from just after the blank line (fim + 4) up to the CRLF that
				// comes before the next delimiter (length - 2).
				lista.append('\n').append(m.group(1)).append('|').append(m.group(2)).append('|').append(m.group(3))
						.append('|').append(parte, fim + 4, parte.length() - 2);
			}
		}
		return lista.toString();
	}

	@Test
	void sobeArquivosEmMultipart(@TempDir File dir) throws Exception {
		// Carries the result from the server's handler thread back to the test thread.
		AtomicReference<String> recebido = new AtomicReference<String>();
		servidor.createContext("/upload", t -> {
			recebido.set(t.getRequestHeaders().getFirst("Cookie")
					+ partes(t.getRequestHeaders().getFirst("Content-Type"), t.getRequestBody().readAllBytes()));
			responder(t, 200, "text/plain", "recebido".getBytes());
		});
		ComunicacaoHTTP http = new ComunicacaoHTTP();
		http.setCookie("sessao", "42");

		// The bytes include CR, LF, two hyphens and 255, to show that delimiter-like and non-ASCII
		// bytes pass through the multipart body unchanged.
		byte[] binario = { 0, 13, 10, 45, 45, (byte) 255 };
		byte[] resposta = http.trocarArquivos(new URL(base + "/upload"), Arrays.asList(
				new TransporteDeArquivo("a.txt", "AAA".getBytes(), "text/plain", "documento"),
				new TransporteDeArquivo("b.p7s", binario)));
		assertEquals("recebido", new String(resposta));
		// The second part was built from only a name and bytes, so its field name equals the file
		// name and its type is application/octet-stream.
		assertEquals("sessao=42\ndocumento|a.txt|text/plain|AAA\nb.p7s|b.p7s|application/octet-stream|"
				+ new String(binario, ISO_8859_1), recebido.get());

		Files.write(new File(dir, "c.txt").toPath(), "CCC".getBytes());
		PrintStream saidaPadrao = System.out;
		ByteArrayOutputStream capturada = new ByteArrayOutputStream();
		// Standard output is captured to show that subirArquivo prints nothing.
		System.setOut(new PrintStream(capturada));
		try {
			// The directory is passed with a trailing separator and the file name separately; the
			// call returns the HTTP status.
			assertEquals(200, http.subirArquivo(new URL(base + "/upload"), "arquivo", dir.getPath() + File.separator, "c.txt"));
		} finally {
			System.setOut(saidaPadrao);
		}
		assertEquals("sessao=42\narquivo|c.txt|application/octet-stream|CCC", recebido.get());
		assertEquals("", capturada.toString(), "a resposta do servidor não deve ir para a saída padrão");
	}

	/** Proxy de teste: responde ele mesmo com a URL pedida e as credenciais Basic recebidas; /restrito exige credenciais. */
	private int proxy() {
		// The handler is registered on "/" so that proxied requests for any path reach it, and
		// getRequestURI then holds the absolute URL.
		servidor.createContext("/", t -> {
			String credencial = t.getRequestHeaders().getFirst("Proxy-Authorization");
			if (credencial == null && t.getRequestURI().getPath().startsWith("/restrito")) {
				t.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				responder(t, 407, null, new byte[0]);
				return;
			}
			// substring(6) drops the "Basic " prefix before the Base64 decoding.
			String usuario = credencial == null ? "anonimo" : new String(Base64.getDecoder().decode(credencial.substring(6)));
			responder(t, 200, "text/plain", (t.getRequestURI() + " " + usuario).getBytes());
		});
		return servidor.getAddress().getPort();
	}

	@Test
	void usaProxySemEComAutenticacaoBasic() throws Exception {
		int porta = proxy();
		ComunicacaoHTTP http = new ComunicacaoHTTP();
		http.setProxy("127.0.0.1", porta);
		// A .invalid host never resolves, so this answer can only come from the proxy.
		assertEquals("http://destino.invalid/livre/ac.crl anonimo", new String(http.baixarArquivo("http://destino.invalid/livre/ac.crl")));
		// Without credentials the proxy answers 407, which surfaces as ExcecaoAbrirConexao.
		assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo("http://destino.invalid/restrito/ac.crl"));
		assertEquals(407, http.getResponseCode());

		http.setProxy("127.0.0.1", porta, "DOMINIO", "usuario", "senha");
		assertEquals("http://destino.invalid/restrito/ac.crl DOMINIO\\usuario:senha",
				new String(http.baixarArquivo("http://destino.invalid/restrito/ac.crl")));
	}

	@Test
	void usaProxyGlobalAutenticadoSemDominio() throws Exception {
		int porta = proxy();
		// The global proxy with a null domain is picked up by a new instance, and the user is sent
		// without a domain prefix.
		new ComunicacaoHTTP().setProxyGlobal("127.0.0.1", String.valueOf(porta), null, "usuario", "senha");
		assertEquals("http://destino.invalid/restrito/lpa.der usuario:senha",
				new String(new ComunicacaoHTTP().baixarArquivo("http://destino.invalid/restrito/lpa.der")));
	}

	@Test
	void estouraTempoDeLeituraEDeConexao() throws Exception {
		// servidor que nunca aceita: o sistema completa as duas primeiras conexões (fila de 1) e descarta as seguintes
		try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket ocupante = new Socket()) {
			String url = "http://127.0.0.1:" + mudo.getLocalPort() + "/ac.crl";
			ComunicacaoHTTP http = new ComunicacaoHTTP();
			http.setTimeOut(300);

			// The first connection is queued but never read, so reading times out after 300 ms.
			ExcecaoEstouroDeTempo leitura = assertThrows(ExcecaoEstouroDeTempo.class, () -> http.baixarArquivo(url));
			assertEquals("Read timed out", leitura.getCause().getMessage());

			// The occupant takes the last queue slot, so the next connection attempt is dropped
			// and can only end by connect timeout.
			ocupante.connect(mudo.getLocalSocketAddress(), 1000);
			long inicio = System.currentTimeMillis();
			ExcecaoEstouroDeTempo conexao = assertThrows(ExcecaoEstouroDeTempo.class, () -> http.baixarArquivo(url));
			assertEquals("Connect timed out", conexao.getCause().getMessage());
			// The time bound shows that setTimeOut also limits the connect phase.
			assertTrue(System.currentTimeMillis() - inicio < 5000);
		}
	}
}
