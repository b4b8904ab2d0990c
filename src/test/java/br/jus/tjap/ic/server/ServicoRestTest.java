/*
 * Exercises the REST application ResourceFactory through RESTEasy's in-memory Dispatcher, so most
 * calls never touch the network, while the test drives the certificate windows it opens through
 * Swing. Signing and certificate-data requests answer at once with an identificador and status
 * AGUARDANDO. The test then confirms or cancels in the window, and resultado polls the matching
 * status path until the status changes to FINALIZADO with dados or ERRO with mensagem. The
 * dispatcher, the repository and both certificates are static and built once in implanta; each
 * test activates the repository first and restores it afterwards. Two tests run real servers:
 * Server in a separate JVM, and EmbeddedServer on a port already taken.
 */
package br.jus.tjap.ic.server;

import static br.jus.tjap.ic.Telas.clica;
import static br.jus.tjap.ic.Telas.componente;
import static br.jus.tjap.ic.Telas.naEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.stubs.windows.ProvedorRepositorioWindows;
import br.jus.tjap.ic.Pdfs;
import br.jus.tjap.ic.RepositorioDeTeste;
import br.jus.tjap.ic.Telas;
import br.jus.tjap.ic.server.rest.AssinaArquivoREST;
import br.jus.tjap.ic.server.rest.modelo.Arquivo;
import br.jus.tjap.ic.server.rest.modelo.RequisicaoAssinatura;
import br.jus.tjap.ic.server.rest.modelo.Resposta;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

/**
 * O serviço REST (aplicação {@link ResourceFactory}) atendendo como a página web o chama, com as
 * janelas de certificado conduzidas no teste e o repositório do Windows do stand-in.
 */
class ServicoRestTest {

	/**
	 * Title of the signing window, used by the signing tests to find it.
	 */
	private static final String ASSINADOR = "TJAP - Assinador Digital";
	/**
	 * Title of the certificate-data window opened by /certificado/dados.
	 */
	private static final String GERENCIADOR = "TJAP - GERENCIADOR DE CERTIFICADO DIGITAL";
	/**
	 * Shared Jackson mapper; JSON objects are read as plain Maps, so dates arrive as numbers, as
	 * dataNascimento does.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	static Path pasta;

	private static Dispatcher dispatcher;
	private static RepositorioDeTeste repositorio;
	private static X509Certificate joao;
	private static X509Certificate maria;

	@BeforeAll
	static void implanta() throws Exception {
		ResteasyDeployment implantacao = new ResteasyDeployment();
		// The deployment is started by hand, so routes are those ResourceFactory declares, without
		// the /tucujuris-ic/api prefix that servidorDoProgramaAtendeEm127001Porta8989 uses.
		implantacao.setApplication(new ResourceFactory());
		implantacao.start();
		dispatcher = implantacao.getDispatcher();
		repositorio = new RepositorioDeTeste(pasta);
		joao = repositorio.usuario("joao", "JOAO SOUZA", Pki.dias(365), null);
		// maria's subject name carries a colon and a number, and two extra values go under the
		// listed identifiers; dadosDoCertificadoTrazemOsCamposIcpBrasil expects nome, cpf, nis,
		// rgOrgaoExpedidor, rgOrgaoExpedidorUF, dataNascimento and tituloEleitorMunicipio to come
		// back from these pieces.
		maria = repositorio.usuario("maria", "MARIA DA SILVA:12345678909", Pki.dias(365), "maria@exemplo.example",
				"2.16.76.1.3.1", "15031980" + "12345678909" + "98765432100" + "000000001234567" + "SSP" + "AP",
				"2.16.76.1.3.5", "123456789012" + "001" + "0002" + "MACAPA" + "AP");
	}

	@BeforeEach
	void usaORepositorio() {
		repositorio.usa();
	}

	@AfterEach
	void restauraORepositorio() {
		RepositorioDeTeste.restaura();
	}

	private static MockHttpResponse chama(MockHttpRequest requisicao) throws Exception {
		MockHttpResponse resposta = new MockHttpResponse();
		// invoke runs the resource on this thread, and the response is complete when it returns.
		dispatcher.invoke(requisicao, resposta);
		return resposta;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(MockHttpResponse resposta) throws Exception {
		return JSON.readValue(resposta.getOutput(), Map.class);
	}

	private static Map<String, Object> postaAssinatura(Map<String, Object> corpo) throws Exception {
		MockHttpResponse resposta = chama(MockHttpRequest.post("/assina/arquivo").contentType("application/json")
				.content(JSON.writeValueAsBytes(corpo)));
		// Status 200 is required even for requests that end in ERRO, such as the old version or
		// the missing Windows provider; only the JSON body tells them apart.
		assertEquals(200, resposta.getStatus());
		return json(resposta);
	}

	/**
	 * Builds the body the page sends: versao plus an arquivos array of objects with the PDF in
	 * Base64 under arquivo and a name under nome; with two PDFs the names are documento0 and
	 * documento1.
	 */
	private static Map<String, Object> requisicao(String versao, byte[]... pdfs) {
		Map<String, Object> corpo = new HashMap<String, Object>();
		corpo.put("versao", versao);
		Object[] arquivos = new Object[pdfs.length];
		for (int i = 0; i < pdfs.length; i++) {
			Map<String, String> arquivo = new HashMap<String, String>();
			arquivo.put("arquivo", Base64.getEncoder().encodeToString(pdfs[i]));
			arquivo.put("nome", "documento" + i);
			arquivos[i] = arquivo;
		}
		corpo.put("arquivos", arquivos);
		return corpo;
	}

	/** Consulta o status até que a requisição deixe de estar AGUARDANDO. */
	private static Map<String, Object> resultado(String caminho, Map<String, Object> inicial) throws Exception {
		String id = (String) inicial.get("identificador");
		// A one-element array lets the polling lambda hand its last answer back; caminho must end
		// with a slash, since the id is appended directly.
		Map<String, Object>[] ultimo = new Map[1];
		Telas.espera("o fim da requisição " + id, () -> {
			try {
				ultimo[0] = json(chama(MockHttpRequest.get(caminho + id)));
			} catch (Exception e) {
				// Checked exceptions cannot leave the lambda, so a failed call is rethrown
				// unchecked instead of being taken as still waiting.
				throw new IllegalStateException(e);
			}
			return !"AGUARDANDO".equals(ultimo[0].get("status"));
		});
		return ultimo[0];
	}

	private static Frame janela(String titulo) throws Exception {
		// Matching the Choice as well as the title waits until the certificate list is present,
		// not merely the frame.
		return (Frame) Telas.janela(titulo, w -> w instanceof Frame && titulo.equals(((Frame) w).getTitle())
				&& componente((Frame) w, Choice.class, c -> true) != null);
	}

	/** Escolhe o certificado do titular na janela e confirma. */
	private static void confirma(String titulo, String item) throws Exception {
		Frame janela = janela(titulo);
		naEdt(() -> {
			componente(janela, Choice.class, c -> true).select(item);
			return null;
		});
		clica(janela, "Confirmar");
	}

	/**
	 * dados is a list of objects, each holding a signed file in Base64 under arquivo.
	 */
	private static byte[] pdf(List<?> dados, int i) {
		return Base64.getDecoder().decode((String) ((Map<?, ?>) dados.get(i)).get("arquivo"));
	}

	@Test
	void statusDoServicoEPreFlightTrazemOsCabecalhosCors() throws Exception {
		// The Origin sent with the request is echoed back in Access-Control-Allow-Origin.
		MockHttpResponse status = chama(MockHttpRequest.get("/status/servico").header("Origin", "http://pagina.example"));
		assertEquals(200, status.getStatus());
		assertEquals("OK", json(status).get("status"));
		assertEquals("http://pagina.example", status.getOutputHeaders().getFirst("Access-Control-Allow-Origin"));

		// With no Origin header the pre-flight answers *, and it must allow POST and Content-Type
		// for the page's JSON request.
		MockHttpResponse preFlight = chama(MockHttpRequest.options("/assina/arquivo"));
		assertEquals(200, preFlight.getStatus());
		assertEquals("*", preFlight.getOutputHeaders().getFirst("Access-Control-Allow-Origin"));
		assertTrue(preFlight.getOutputHeaders().getFirst("Access-Control-Allow-Methods").toString().contains("POST"));
		assertTrue(preFlight.getOutputHeaders().getFirst("Access-Control-Allow-Headers").toString().contains("Content-Type"));

		// OPTIONS on the root also answers 200 and echoes the Origin.
		MockHttpResponse raiz = chama(MockHttpRequest.options("/").header("Origin", "http://pagina.example"));
		assertEquals(200, raiz.getStatus());
		assertEquals("http://pagina.example", raiz.getOutputHeaders().getFirst("Access-Control-Allow-Origin"));
	}

	/** Pela partida do próprio programa ({@link Server#main}), num processo à parte: o servidor não tem como ser parado. */
	@Test
	void servidorDoProgramaAtendeEm127001Porta8989() throws Exception {
		// Uses the same java binary and classpath as the test; stderr is merged into stdout and
		// both are discarded, so the child never blocks on a full pipe.
		Process servidor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Server.class.getName()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		try {
			HttpURLConnection[] c = new HttpURLConnection[1];
			// Any response code above zero means the server is listening, and a connection failure
			// only means it isn't yet.
			Telas.espera("o servidor em 127.0.0.1:8989", () -> {
				try {
					c[0] = (HttpURLConnection) new URL("http://127.0.0.1:8989/tucujuris-ic/api/status/servico").openConnection();
					return c[0].getResponseCode() > 0;
				} catch (IOException aindaNao) {
					return false;
				}
			});
			assertEquals(200, c[0].getResponseCode());
			assertEquals("OK", JSON.readValue(c[0].getInputStream(), Map.class).get("status"));
			assertEquals("*", c[0].getHeaderField("Access-Control-Allow-Origin"));
		} finally {
			// destroy followed by waitFor makes sure the child has exited before the test ends,
			// freeing port 8989.
			servidor.destroy();
			servidor.waitFor();
		}
	}

	@Test
	void assinaDoisPdfsCoassinandoOQueJaEstaAssinado() throws Exception {
		Map<String, Object> primeira = postaAssinatura(requisicao("0.17", Pdfs.novo("Documento A")));
		assertEquals("AGUARDANDO", primeira.get("status"));
		confirma(ASSINADOR, "JOAO SOUZA(joao)");
		// The once-signed result is sent again as the first file of the next request.
		byte[] assinadoUmaVez = pdf((List<?>) resultado("/assina/status/", primeira).get("dados"), 0);

		Map<String, Object> segunda = postaAssinatura(requisicao("0.17", assinadoUmaVez, Pdfs.novo("Documento B")));
		confirma(ASSINADOR, "JOAO SOUZA(joao)");
		Map<String, Object> fim = resultado("/assina/status/", segunda);
		assertEquals("FINALIZADO", fim.get("status"));
		assertEquals(RepositorioDeTeste.hash(joao), fim.get("hashCertificado"));
		List<?> dados = (List<?>) fim.get("dados");
		// The first file carries the earlier signature plus the new one, the second only the new
		// one, all by joao.
		assertEquals(2, Pdfs.assinaturasValidas(pdf(dados, 0), joao));
		assertEquals(1, Pdfs.assinaturasValidas(pdf(dados, 1), joao));
	}

	/** Falha no segundo arquivo e nova tentativa: o primeiro é assinado a partir do original, uma vez só. */
	@Test
	void novaTentativaAssinaOsArquivosOriginais() throws Exception {
		RequisicaoAssinatura requisicao = new RequisicaoAssinatura();
		requisicao.setVersao("0.17");
		List<Arquivo> arquivos = new ArrayList<Arquivo>();
		for (byte[] conteudo : new byte[][] { Pdfs.novo("Documento F"), "não é PDF".getBytes(StandardCharsets.UTF_8) }) {
			Arquivo arquivo = new Arquivo();
			arquivo.setArquivo(Base64.getEncoder().encodeToString(conteudo));
			arquivos.add(arquivo);
		}
		requisicao.setArquivos(arquivos);
		// The resource is called directly, not through the dispatcher, so the test keeps the
		// Arquivo objects and can swap the second one between the failed attempt and the retry.
		Resposta inicio = (Resposta) new AssinaArquivoREST().assinaArquivo(requisicao).getEntity();
		confirma(ASSINADOR, "JOAO SOUZA(joao)");
		Window erro = Telas.janelaComBotao("Tentar Novamente");
		// o segundo arquivo é trocado por um PDF antes da nova tentativa
		arquivos.get(1).setArquivo(Base64.getEncoder().encodeToString(Pdfs.novo("Documento G")));
		clica(erro, "Tentar Novamente");
		confirma(ASSINADOR, "JOAO SOUZA(joao)");
		// Polled through the dispatcher with the identificador from the direct call; the
		// singletonMap provides the only key resultado reads.
		Map<String, Object> fim = resultado("/assina/status/", Collections.<String, Object>singletonMap("identificador", inicio.getIdentificador()));
		assertEquals("FINALIZADO", fim.get("status"));
		// Exactly one signature on the first file shows the retry started from its original bytes,
		// not from a copy signed in the failed attempt.
		assertEquals(1, Pdfs.assinaturasValidas(pdf((List<?>) fim.get("dados"), 0), joao));
	}

	@Test
	void assinanteExclusivoSoVeOProprioCertificadoECancelarDaErro() throws Exception {
		Map<String, Object> corpo = requisicao("0.17", Pdfs.novo("Documento C"));
		// hashCertificado names the only certificate the window may offer, here maria's, although
		// joao is also in the repository.
		corpo.put("hashCertificado", RepositorioDeTeste.hash(maria));
		Map<String, Object> inicio = postaAssinatura(corpo);
		Frame janela = janela(ASSINADOR);
		assertEquals(1, naEdt(() -> componente(janela, Choice.class, c -> true).getItemCount()));
		assertEquals("MARIA DA SILVA:12345678909(maria)", naEdt(() -> componente(janela, Choice.class, c -> true).getItem(0)));
		// Cancelar ends the request with ERRO and the cancellation message instead of leaving it
		// waiting.
		clica(janela, "Cancelar");
		Map<String, Object> fim = resultado("/assina/status/", inicio);
		assertEquals("ERRO", fim.get("status"));
		assertEquals("Operação cancelada pelo usuário.", fim.get("mensagem"));
	}

	@Test
	void requisicoesInvalidasNaoAbremJanela() throws Exception {
		// A body with no arquivos is refused with 400 and a message, and no window opens.
		MockHttpResponse semArquivos = chama(MockHttpRequest.post("/assina/arquivo").contentType("application/json").content("{}".getBytes()));
		assertEquals(400, semArquivos.getStatus());
		assertEquals("Os parâmetros não foram enviados corretamente.", json(semArquivos).get("mensagem"));

		// With no body at all the status is still 400.
		assertEquals(400, chama(MockHttpRequest.post("/assina/arquivo").contentType("application/json")).getStatus());

		// An unknown identificador on either status path answers 500 with a message.
		for (String status : new String[] { "/assina/status/", "/certificado/dados/status/" }) {
			MockHttpResponse desconhecido = chama(MockHttpRequest.get(status + "naoexiste"));
			assertEquals(500, desconhecido.getStatus());
			assertEquals("Código identificador não localizado.", json(desconhecido).get("mensagem"));
		}

		// 0.16 still gets HTTP 200, but the JSON reports ERRO with a message containing
		// desatualizada.
		Map<String, Object> versaoAntiga = postaAssinatura(requisicao("0.16", Pdfs.novo("Documento D")));
		assertEquals("ERRO", versaoAntiga.get("status"));
		assertTrue(((String) versaoAntiga.get("mensagem")).contains("desatualizada"));
	}

	@Test
	void semORepositorioDoWindowsARespostaTrazOErroEmJson() throws Exception {
		// The provider object is kept so the finally block can add it back; addProvider puts it at
		// the end of the provider list, not necessarily where it was.
		Provider provedor = Security.getProvider(ProvedorRepositorioWindows.NOME);
		Security.removeProvider(ProvedorRepositorioWindows.NOME);
		try {
			Map<String, Object> resposta = postaAssinatura(requisicao("0.17", Pdfs.novo("Documento E")));
			assertEquals("ERRO", resposta.get("status"));
			assertEquals("Erro. Sistema Operacional não suportado.", resposta.get("mensagem"));
		} finally {
			Security.addProvider(provedor);
		}
	}

	@Test
	void dadosDoCertificadoTrazemOsCamposIcpBrasil() throws Exception {
		MockHttpResponse inicio = chama(MockHttpRequest.get("/certificado/dados"));
		assertEquals("AGUARDANDO", json(inicio).get("status"));
		// maria is chosen because her certificate carries the extra fields that joao's lacks.
		confirma(GERENCIADOR, "MARIA DA SILVA:12345678909(maria)");
		Map<String, Object> fim = resultado("/certificado/dados/status/", json(inicio));
		assertEquals("FINALIZADO", fim.get("status"));
		assertEquals(RepositorioDeTeste.hash(maria), fim.get("hashCertificado"));
		Map<?, ?> dados = (Map<?, ?>) fim.get("dados");
		// nome comes back without the colon and number that follow it in the subject name, and cpf
		// holds that number.
		assertEquals("MARIA DA SILVA", dados.get("nome"));
		assertEquals("12345678909", dados.get("cpf"));
		assertEquals("98765432100", dados.get("nis"));
		assertEquals("SSP", dados.get("rgOrgaoExpedidor"));
		assertEquals("AP", dados.get("rgOrgaoExpedidorUF"));
		assertEquals("maria@exemplo.example", dados.get("email"));
		assertEquals("MACAPA", dados.get("tituloEleitorMunicipio"));
		// dataNascimento arrives as epoch milliseconds and is compared with the ddMMyyyy text
		// parsed in the default time zone.
		assertEquals(new SimpleDateFormat("ddMMyyyy").parse("15031980").getTime(), ((Number) dados.get("dataNascimento")).longValue());
	}

	@Test
	void cancelarAEscolhaDoCertificadoDaErro() throws Exception {
		MockHttpResponse inicio = chama(MockHttpRequest.get("/certificado/dados"));
		clica(janela(GERENCIADOR), "Cancelar");
		Map<String, Object> fim = resultado("/certificado/dados/status/", json(inicio));
		assertEquals("ERRO", fim.get("status"));
		assertEquals("Operação cancelada pelo usuário.", fim.get("mensagem"));
	}

	@Test
	void certificadoSemDataDeNascimentoTerminaFinalizadoEFechaAJanela() throws Exception {
		MockHttpResponse inicio = chama(MockHttpRequest.get("/certificado/dados"));
		confirma(GERENCIADOR, "JOAO SOUZA(joao)");
		Map<String, Object> fim = resultado("/certificado/dados/status/", json(inicio));
		assertEquals("FINALIZADO", fim.get("status"));
		// joao was created without extra fields, so dataNascimento is absent, yet the request
		// still finishes.
		assertNull(((Map<?, ?>) fim.get("dados")).get("dataNascimento"));
		// The wait passes only once no showing Frame has the GERENCIADOR title, so the window must
		// close on its own after FINALIZADO.
		Telas.espera("fechar a janela do gerenciador", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Frame && GERENCIADOR.equals(((Frame) w).getTitle())) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	void portaOcupadaDaServletException() throws Exception {
		// Port 0 with a backlog of 1 binds a free loopback port, which stays taken until the try
		// block closes the socket.
		try (ServerSocket ocupada = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// Configured with the same /tucujuris-ic context and /api path as the program's
			// server, but on the taken port.
			EmbeddedServer servidor = new EmbeddedServer("127.0.0.1", ocupada.getLocalPort()).contextPath("/tucujuris-ic")
					.deploymentName("tucujuris-ic").appPath("/api").resourcesClass(ResourceFactory.class);
			ServletException erro = assertThrows(ServletException.class, servidor::start);
			// The message must name host and port, so the failure points at the address in use.
			assertTrue(erro.getMessage().contains("127.0.0.1:" + ocupada.getLocalPort()));
		}
	}
}
