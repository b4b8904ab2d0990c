/*
 * Deploys TJAPServlet in an embedded Undertow server on a free loopback port and talks to it over
 * HTTP as a web page would, while the test drives the signing window the servlet opens. A request
 * is a form POST carrying a Java-serialised object in Base64, plus the hash of the certificate to
 * offer. The caller then polls status until finalizado, downloads resposta and decodes it back
 * into an ArquivoAssinado. The server, the repository and both certificates are static and built
 * once in inicia, so all tests share them, and the repository is activated again before each test.
 */
package br.jus.tjap.ic.assinador.assinador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.jus.tjap.ic.ArquivoAssinado;
import br.jus.tjap.ic.Pdfs;
import br.jus.tjap.ic.RepositorioDeTeste;
import br.jus.tjap.ic.Telas;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

/**
 * O servlet do servidor antigo (ServletServer), implantado como ele o implanta, mas em
 * 127.0.0.1 numa porta livre; a janela de assinatura é conduzida no teste.
 */
class TJAPServletTest {

	@TempDir
	static Path pasta;

	private static Undertow servidor;
	private static String endereco;
	private static RepositorioDeTeste repositorio;
	private static X509Certificate joao;
	/**
	 * JUnit creates a new instance per test method, so each test gets its own HttpClient while the
	 * server fields stay static.
	 */
	private final HttpClient cliente = HttpClient.newHttpClient();

	@BeforeAll
	static void inicia() throws Exception {
		DeploymentManager implantacao = Servlets.defaultContainer().addDeployment(Servlets.deployment()
				.setClassLoader(TJAPServletTest.class.getClassLoader()).setContextPath("/").setDeploymentName("tucujurisic.war")
				.addServlets(Servlets.servlet("TJAPServlet", TJAPServlet.class).addMapping("/*")));
		implantacao.deploy();
		// Port 0 lets the operating system pick a free port; the real one is read back from the
		// listener to build endereco.
		servidor = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(implantacao.start()).build();
		servidor.start();
		endereco = "http://127.0.0.1:" + ((InetSocketAddress) servidor.getListenerInfo().get(0).getAddress()).getPort() + "/";
		repositorio = new RepositorioDeTeste(pasta);
		// maria is never used to sign; she gives the repository a second certificate, so the hash
		// sent with each request has one to leave out.
		repositorio.usuario("maria", "MARIA DA SILVA", Pki.dias(365), null);
		joao = repositorio.usuario("joao", "JOAO SOUZA", Pki.dias(365), null);
	}

	@BeforeEach
	void usaORepositorio() {
		repositorio.usa();
	}

	@AfterEach
	void restauraORepositorio() {
		RepositorioDeTeste.restaura();
	}

	@AfterAll
	static void para() {
		servidor.stop();
	}

	/**
	 * Parameters are appended without URL encoding, so command and code must be plain text such as
	 * T1 or OP3.
	 */
	private HttpResponse<String> get(String comando, String codigo) throws Exception {
		return cliente.send(HttpRequest.newBuilder(URI.create(endereco + "?comando=" + comando + "&codigo-unico-operacao=" + codigo)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Takes alternating names and values and encodes only the values: ("comando", "apagar",
	 * "codigo-unico-operacao", "T2") becomes comando=apagar&codigo-unico-operacao=T2. An odd count
	 * ends in ArrayIndexOutOfBoundsException.
	 */
	private String post(String... nomesEValores) throws Exception {
		StringBuilder formulario = new StringBuilder();
		for (int i = 0; i < nomesEValores.length; i += 2) {
			formulario.append(i == 0 ? "" : "&").append(nomesEValores[i]).append('=')
					.append(URLEncoder.encode(nomesEValores[i + 1], StandardCharsets.UTF_8));
		}
		return cliente.send(HttpRequest.newBuilder(URI.create(endereco)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(formulario.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private void esperaStatus(String status, String codigo) throws Exception {
		// The lambda cannot throw checked exceptions, so a failed GET is rethrown unchecked
		// instead of being read as a status that doesn't match yet.
		Telas.espera("status " + status, () -> {
			try {
				return status.equals(get("status", codigo).body());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Pede a assinatura do objeto serializado. */
	private void pede(Object objeto, String codigo) throws Exception {
		ByteArrayOutputStream serializado = new ByteArrayOutputStream();
		try (ObjectOutputStream saida = new ObjectOutputStream(serializado)) {
			saida.writeObject(objeto);
		}
		// The hash of joao restricts the window to that certificate; 0.17 is the version string
		// every request here sends.
		post("comando", "assinar", "objeto", Base64.getEncoder().encodeToString(serializado.toByteArray()),
				"hash", RepositorioDeTeste.hash(joao), "versao", "0.17", "codigo-unico-operacao", codigo);
	}

	/** Pede a assinatura do objeto e confirma o certificado na janela. */
	private void pedeEConfirma(Object objeto, String codigo) throws Exception {
		pede(objeto, codigo);
		// Matched by title and by holding a Choice, so the window is taken only once its
		// certificate list exists.
		Frame janela = (Frame) Telas.janela("do assinador", w -> w instanceof Frame && "Exemplo - Assinador Digital".equals(((Frame) w).getTitle())
				&& Telas.componente((Frame) w, java.awt.Choice.class, c -> true) != null);
		// só o certificado do hash pedido é oferecido
		assertEquals("JOAO SOUZA(joao)", Telas.naEdt(() -> Telas.componente(janela, java.awt.Choice.class, c -> true).getSelectedItem()));
		Telas.clica(janela, "Confirmar");
	}

	/** Pede a assinatura do objeto, confirma o certificado na janela e devolve o objeto assinado. */
	private Object assina(Object objeto, String codigo) throws Exception {
		pedeEConfirma(objeto, codigo);
		esperaStatus("finalizado", codigo);
		// resposta is fetched only after finalizado has been seen; its body is Base64 of a
		// serialised ArquivoAssinado.
		byte[] resposta = Base64.getDecoder().decode(get("resposta", codigo).body());
		// o servlet volta a "aguardando" logo depois de enviar a resposta
		esperaStatus("aguardando", codigo);
		try (ObjectInputStream entrada = new ObjectInputStream(new ByteArrayInputStream(resposta))) {
			// The signed payload keeps the shape that was sent, a byte array, a list or a map,
			// which is how assinaPdfEmByteArrayListaEMapa casts it.
			return ((ArquivoAssinado) entrada.readObject()).getArquivoAssinado();
		}
	}

	@Test
	void statusEComandosNaoSuportados() throws Exception {
		HttpResponse<String> status = get("status", "T1");
		assertEquals("aguardando", status.body());
		assertEquals("*", status.headers().firstValue("Access-Control-Allow-Origin").get());
		// An unknown command is refused the same way whether it comes as a GET query or as a POST
		// form.
		assertEquals("comando_nao_suportado", get("apagar", "T1").body());
		assertEquals("comando_nao_suportado", post("comando", "apagar", "codigo-unico-operacao", "T2"));
	}

	@Test
	void assinaPdfEmByteArrayListaEMapa() throws Exception {
		byte[] assinado = (byte[]) assina(Pdfs.novo("Documento A"), "OP1");
		assertEquals(1, Pdfs.assinaturasValidas(assinado, joao));

		List<byte[]> lista = new ArrayList<byte[]>();
		lista.add(assinado);
		List<?> coassinada = (List<?>) assina(lista, "OP2");
		// The list holds the PDF already signed in OP1, so it comes back with two valid signatures
		// from the same certificate.
		assertEquals(2, Pdfs.assinaturasValidas((byte[]) coassinada.get(0), joao));

		Map<String, byte[]> mapa = new HashMap<String, byte[]>();
		mapa.put("documento-b", Pdfs.novo("Documento B"));
		Map<?, ?> mapaAssinado = (Map<?, ?>) assina(mapa, "OP3");
		// The map's key comes back unchanged, next to the signed value.
		assertArrayEquals(new Object[] { "documento-b" }, mapaAssinado.keySet().toArray());
		assertEquals(1, Pdfs.assinaturasValidas((byte[]) mapaAssinado.get("documento-b"), joao));
	}

	/** Um objeto de tipo que o assinador não aceita nem chega a ser lido: a janela de erro vem antes da de certificados. */
	@Test
	void objetoDeOutroTipoNaoELido() throws Exception {
		// A LocalDate serialises fine but is not one of the accepted types; its error window shows
		// before any certificate window.
		pede(LocalDate.of(2020, 1, 1), "OP5");
		Window erro = Telas.janelaComBotao("Tentar Novamente");
		assertEquals("Erro ao processar o arquivo a ser assinado. Tente novamente.",
				Telas.naEdt(() -> Telas.componente(erro, JLabel.class, l -> true).getText()));
		// The error window is disposed so that later tests looking for windows by button don't
		// find it.
		Telas.naEdt(() -> {
			erro.dispose();
			return null;
		});
	}

	@Test
	void listaComArquivoQueNaoEPdfNaoFinaliza() throws Exception {
		List<byte[]> lista = new ArrayList<byte[]>();
		lista.add("não é PDF".getBytes(StandardCharsets.UTF_8));
		lista.add(Pdfs.novo("Documento C"));
		pedeEConfirma(lista, "OP4");
		// a falha no primeiro arquivo não é dada como assinatura concluída (consulta feita depois do clique)
		assertEquals("processando", Telas.naEdt(() -> get("status", "OP4").body()));
		// The failure leaves an error window with Tentar Novamente, which is closed here so no
		// later test picks it up.
		Window erro = Telas.janelaComBotao("Tentar Novamente");
		Telas.naEdt(() -> {
			erro.dispose();
			return null;
		});
	}
}
