package br.com.seldetra.pdde.BRyPDDESDK;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.com.seldetra.pddesdk.pdde.FabricaPDDE;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.pddesdk.pdde.PDDEHTTP;
import br.com.seldetra.signersdk.signer.framework.AssinadorFramework;
import br.com.seldetra.signersdk.signer.framework.CmsTeste;
import br.com.seldetra.signersdk.signer.framework.VerificadorFramework;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.carimbo.ServidorCarimbo;
import testes.Pki;

/**
 * Protocolação (carimbo do tempo) por TCP e HTTP e o arquivo .pdde, contra o ServidorCarimbo em 127.0.0.1.
 */
class PDDETest {

	private static final byte[] CONTEUDO = "conteudo a protocolar".getBytes(StandardCharsets.UTF_8);

	private static ServidorCarimbo servidor;

	/** Depois de um erro, o PDDE grava toda requisição e resposta em user.home: ele aponta para cá durante os testes. */
	@TempDir
	static Path casa;

	private static String casaOriginal;

	@TempDir
	Path pasta;

	@BeforeAll
	static void iniciar() throws Exception {
		casaOriginal = System.getProperty("user.home");
		System.setProperty("user.home", casa.toString());
		servidor = new ServidorCarimbo(0, 0);
	}

	@AfterAll
	static void parar() {
		servidor.parar();
		System.setProperty("user.home", casaOriginal);
	}

	/** A fábrica escolhe o PDDE pelo endereço: "host:porta" dá o de TCP, "http://..." o PDDEHTTP. */
	private static PDDE pdde(String transporte) throws Exception {
		if (transporte.equals("http")) {
			PDDE p = FabricaPDDE.getPDDE("http://127.0.0.1:" + servidor.getPortaHttp() + "/tsa");
			assertSame(PDDEHTTP.class, p.getClass());
			return p;
		}
		PDDE p = FabricaPDDE.getPDDE("127.0.0.1:" + servidor.getPortaTcp());
		assertSame(PDDE.class, p.getClass());
		return p;
	}

	private String original() throws Exception {
		return Files.write(pasta.resolve("documento.txt"), CONTEUDO).toString();
	}

	@ParameterizedTest
	@ValueSource(strings = { "tcp", "http" })
	void protocolaArquivoGravaPdde(String transporte) throws Exception {
		PDDE p = pdde(transporte);
		assertEquals(0, p.protocolaArquivo(original()));
		assertEquals(pasta.resolve("documento.txt.pdde").toString(), p.getNomeArqSaida());
	}

	/** Em memória, o recibo é o TimeStampResp do servidor, com o algoritmo de hash pedido. */
	@ParameterizedTest
	@ValueSource(strings = { "tcp", "http" })
	void protocolaMemoria(String transporte) throws Exception {
		PDDE p = pdde(transporte);
		p.setAlgoritmoHash(AlgoritmoHash.SHA256);
		assertEquals(0, p.protocolaMemoria(CONTEUDO));
		assertEquals(AlgoritmoHash.SHA256.getOid(), p.getRecibo().getTSTInfo().getAlgoritmoHash().getOid());

		PDDE verificador = pdde(transporte);
		verificador.setAlgoritmoHash(AlgoritmoHash.SHA256);
		assertEquals(10, verificador.verificaProtocolacaoMemoria(p.getMemoriaProtocolada(), CONTEUDO));
	}

	/** Protocola o documento por TCP, lê o .pdde de volta (conferindo-o) e extrai o original e o recibo na subpasta. */
	private File protocolarEExtrair(String subpasta) throws Exception {
		PDDE p = pdde("tcp");
		assertEquals(0, p.protocolaArquivo(original()));
		File saida = Files.createDirectory(pasta.resolve(subpasta)).toFile();
		PDDE leitor = pdde("tcp");
		leitor.setOperacao(3);
		leitor.setCaminhoArqSaida(saida.getPath());
		assertEquals(10, leitor.verificaPDDE(p.getNomeArqSaida()));
		return saida;
	}

	@Test
	void extraiPdde() throws Exception {
		File saida = protocolarEExtrair("saida");
		assertArrayEquals(CONTEUDO, Files.readAllBytes(new File(saida, "documento.txt").toPath()));
		assertEquals(10, pdde("tcp").verificaTSR(new File(saida, "documento.txt.tsr").getPath(), original()));
	}

	/** Um .pdde remontado com o original alterado e o recibo verdadeiro não confere; um arquivo qualquer é inválido. */
	@Test
	void pddeAdulterado() throws Exception {
		File extraido = protocolarEExtrair("extraido");
		File documento = new File(extraido, "documento.txt");
		Files.write(documento.toPath(), "conteudo alterado".getBytes(StandardCharsets.UTF_8));
		String cabecalho = new String(Arrays.copyOf(Files.readAllBytes(pasta.resolve("documento.txt.pdde")), 9),
				StandardCharsets.ISO_8859_1);
		String adulterado = pasta.resolve("adulterado.pdde").toString();
		UtilZip.compactar(new String[] { documento.getPath(), new File(extraido, "documento.txt.tsr").getPath() },
				adulterado, cabecalho);

		assertEquals(-50109, pdde("tcp").verificaPDDE(adulterado));
		assertEquals(-50102, pdde("tcp").verificaPDDE(original()));
	}

	/** O hash pronto vira um .tsr com o nome do hash em hexadecimal; um hash do tamanho errado é recusado. */
	@Test
	void protocolaHash() throws Exception {
		PDDE p = pdde("tcp");
		p.setCaminhoArqSaida(pasta.toString());
		assertEquals(0, p.protocolaHash(MessageDigest.getInstance("SHA-1").digest(CONTEUDO)));
		assertEquals(10, pdde("tcp").verificaTSR(p.getNomeArqSaida(), original()));
		// o .tsr é só para o hash: um arquivo protocolado em seguida volta a dar o .pdde
		assertEquals(0, p.protocolaArquivo(original()));
		assertEquals(pasta.resolve("documento.txt.pdde").toString(), p.getNomeArqSaida());
		assertEquals(-50121, p.protocolaHashMemoria(new byte[32]));
	}

	/**
	 * Uma requisição DER montada fora do SDK vai como está (e o recibo se lê: TSA, data em outro fuso); bytes que não
	 * são requisição dão -50307.
	 */
	@Test
	void protocolaRequisicaoProntaELeORecibo() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(CONTEUDO);
		PDDE p = pdde("tcp");
		assertEquals(0, p.protocolaRequisicao(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, hash).getEncoded()));
		assertArrayEquals(hash, p.getRecibo().getTSTInfo().getHash());
		assertEquals("TSA de Testes", p.getTSACN());
		SimpleDateFormat zulu = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
		zulu.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(zulu.format(new Date(zulu.parse(p.getDataRecibo()).getTime() - 3 * 3600000L)), p.getDataReciboLocal(-3));
		assertEquals(-50307, p.protocolaRequisicao(CONTEUDO));
	}

	/** Cada signatário de um CMS recebe o carimbo da sua assinatura; o verificador do SDK aceita o carimbo. */
	@Test
	void carimbaArquivoAssinado() throws Exception {
		Path assinado = Files.write(pasta.resolve("assinado.p7s"),
				CmsTeste.assinar(CmsTeste.ASSINANTE, CmsTeste.CHAVES.getPrivate(), CONTEUDO, true, CmsTeste.LCR, null));
		PDDE p = pdde("tcp");
		p.setCaminhoArqSaida(Files.createDirectory(pasta.resolve("carimbado")).toString());
		assertEquals(50001, p.carimbarArquivoAssinado(assinado.toString()));

		VerificadorFramework verificador = new VerificadorFramework();
		verificador.setConfiaveis(Arrays.asList(new X509Certificado(CmsTeste.AC), new X509Certificado(servidor.getCertificado())));
		assertEquals(1, verificador.verificar(Files.newInputStream(pasta.resolve("carimbado/assinado.p7s"))));
		assertEquals(1, verificador.getStatusCarimbo(0));
	}

	/**
	 * Um signatário que já tem outro atributo não assinado (a contra-assinatura) o mantém ao lado do carimbo; a
	 * operação dada pelo chamador continua valendo (o .pdde conferido em seguida é extraído).
	 */
	@Test
	void carimbaAssinaturaContraAssinadaMantemAtributosEOperacao() throws Exception {
		PDDE protocolado = pdde("tcp");
		assertEquals(0, protocolado.protocolaArquivo(original()));
		AssinadorFramework assinador = new AssinadorFramework();
		byte[] contraAssinado = CmsTeste.completar(CmsTeste.contexto(CmsTeste.OUTRO, CmsTeste.assinar(CONTEUDO, true)),
				assinador::inicializarContraAssinatura, assinador::finalizarContraAssinatura, CmsTeste.CHAVES_OUTRO.getPrivate()).get(0);
		PDDE p = pdde("tcp");
		p.setOperacao(3);
		p.setCaminhoArqSaida(Files.createDirectory(pasta.resolve("saida")).toString());

		assertEquals(50001, p.carimbarMemoriaAssinada(contraAssinado));
		SignerInformation assinante = (SignerInformation) new CMSSignedData(p.getMemoriaCarimbada()).getSignerInfos().getSigners().iterator().next();
		assertEquals(1, assinante.getCounterSignatures().size());
		assertNotNull(assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		assertEquals(10, p.verificaPDDE(protocolado.getNomeArqSaida()));
		assertArrayEquals(CONTEUDO, Files.readAllBytes(pasta.resolve("saida/documento.txt")));
	}

	/** Por HTTPS, com o repositório de confiança dado ao PDDEHTTP (o servidor repassa ao ServidorCarimbo). */
	@Test
	void protocolaPorHttpsComRepositorioDeConfianca() throws Exception {
		char[] senha = "1234".toCharArray();
		KeyPair chaves = Pki.chaves();
		X509Certificate certificado = new Pki.Emissao("CN=TSA HTTPS", chaves.getPublic(), null, chaves.getPrivate())
				.extensao("2.5.29.17", false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))).gerar();
		KeyManagerFactory chavesServidor = KeyManagerFactory.getInstance("SunX509");
		chavesServidor.init(Pki.pkcs12("tsa", chaves.getPrivate(), senha, certificado), senha);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(chavesServidor.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", troca -> responder(troca, carimbar(troca.getRequestBody().readAllBytes())));
		https.start();
		KeyStore confianca = KeyStore.getInstance("PKCS12");
		confianca.load(null, null);
		confianca.setCertificateEntry("tsa", certificado);
		Path arquivo = pasta.resolve("confianca.p12");
		try (OutputStream saida = Files.newOutputStream(arquivo)) {
			confianca.store(saida, senha);
		}
		try {
			PDDEHTTP p = new PDDEHTTP(arquivo.toString(), "1234");
			p.setServidor("https://127.0.0.1:" + https.getAddress().getPort() + "/tsa");
			assertEquals(0, p.protocolaMemoria(CONTEUDO));
			// o repositório de confiança não tem chave privada: não serve para autenticar as requisições
			assertEquals(-50410, p.setCertificadoAutenticacao(arquivo.toString(), "1234"));
		} finally {
			https.stop(0);
		}
	}

	/** Servidor sem ninguém escutando na porta. */
	@ParameterizedTest
	@ValueSource(strings = { "tcp", "http" })
	void servidorErrado(String transporte) throws Exception {
		int porta;
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		PDDE p = FabricaPDDE.getPDDE(transporte.equals("http") ? "http://127.0.0.1:" + porta + "/tsa" : "127.0.0.1:" + porta);
		assertEquals(-50201, p.protocolaMemoria(CONTEUDO));
	}

	/** O servidor recusa (status rejection, badAlg) um algoritmo de hash que não aceita. */
	@ParameterizedTest
	@ValueSource(strings = { "tcp", "http" })
	void requisicaoRecusada(String transporte) throws Exception {
		PDDE p = pdde(transporte);
		p.setAlgoritmoHash(AlgoritmoHash.MD5);
		assertEquals(-50305, p.protocolaMemoria(CONTEUDO));
		assertEquals(2, p.getStatusRecibo());
	}

	/** Um servidor que não devolve o nonce pedido: a resposta não é aceita (e não estoura um NullPointerException). */
	@ParameterizedTest
	@ValueSource(strings = { "tcp", "http" })
	void respostaSemNonce(String transporte) throws Exception {
		if (transporte.equals("http")) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", troca -> responder(troca, semNonce(troca.getRequestBody().readAllBytes())));
			http.start();
			try {
				assertEquals(-50110, FabricaPDDE.getPDDE("http://127.0.0.1:" + http.getAddress().getPort() + "/tsa").protocolaMemoria(CONTEUDO));
			} finally {
				http.stop(0);
			}
			return;
		}
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = tcp.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] requisicao = new byte[in.readInt() - 1];
					in.readByte();
					in.readFully(requisicao);
					byte[] resposta = semNonce(requisicao);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(resposta.length + 1);
					out.writeByte(5);
					out.write(resposta);
					out.flush();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			t.setDaemon(true);
			t.start();
			assertEquals(-50110, FabricaPDDE.getPDDE("127.0.0.1:" + tcp.getLocalPort()).protocolaMemoria(CONTEUDO));
		}
	}

	/** Sem o certificado da TSA no recibo (certReq falso), o recibo é conferido com o certificado dado ao PDDE. */
	@Test
	void reciboSemCertificadoConfereComOCertificadoDoPdde() throws Exception {
		PDDE p = pdde("tcp");
		p.setCertReq(false);
		p.setCertificadoPDDE(new X509Certificado(servidor.getCertificado()));
		assertEquals(0, p.protocolaMemoria(CONTEUDO));
		assertEquals(10, p.verificaProtocolacaoMemoria(p.getMemoriaProtocolada(), CONTEUDO));
		// o carimbo com o hash trocado pelo de outro conteúdo
		byte[] outro = "outro conteudo".getBytes(StandardCharsets.UTF_8);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] trocado = new String(p.getMemoriaProtocolada(), StandardCharsets.ISO_8859_1)
				.replace(new String(sha1.digest(CONTEUDO), StandardCharsets.ISO_8859_1), new String(sha1.digest(outro), StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(-50106, p.verificaProtocolacaoMemoria(trocado, outro));
	}

	/** Resposta do ServidorCarimbo a uma cópia da requisição sem o nonce. */
	private static byte[] semNonce(byte[] requisicao) throws IOException {
		TimeStampRequest r = new TimeStampRequest(requisicao);
		TimeStampRequestGenerator gerador = new TimeStampRequestGenerator();
		gerador.setCertReq(r.getCertReq());
		gerador.setReqPolicy(r.getReqPolicy());
		return carimbar(gerador.generate(r.getMessageImprintAlgOID(), r.getMessageImprintDigest()).getEncoded());
	}

	/** Resposta do ServidorCarimbo (por HTTP) à requisição. */
	private static byte[] carimbar(byte[] requisicao) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + servidor.getPortaHttp() + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/timestamp-query");
		c.getOutputStream().write(requisicao);
		return IOUtils.toByteArray(c.getInputStream());
	}

	private static void responder(HttpExchange troca, byte[] resposta) throws IOException {
		troca.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
		troca.sendResponseHeaders(200, resposta.length);
		troca.getResponseBody().write(resposta);
		troca.close();
	}
}
