/*
 * Drives ComunicacaoHTTP against a local HTTPS server whose certificate is issued by a test CA and
 * is valid only for the IP 127.0.0.1. The server asks for, but does not require, a client
 * certificate and replies with the client's subject, or "anonimo" when none was sent, so the body
 * shows which identity the client presented. One test installs a client keystore and a trust store
 * through SSLUtils; the other shows default validation refusing the server and the
 * ignore-validation switch accepting it. Teardown stops the server and restores the JVM default
 * socket factory, because SSLUtils changes state shared by all connections.
 */
package br.com.seldetra.comuns.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoLeituraArquivo;
import br.com.seldetra.comuns.net.util.SSLUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class ComunicacaoHTTPSTest {

	/**
	 * Password for every PKCS12 store in these tests, whether it is kept in memory or written to
	 * disk.
	 */
	private static final char[] SENHA = "senha".toCharArray();
	/**
	 * One CA key pair and root certificate are shared by all tests and sign both the server and
	 * the client certificates.
	 */
	private static final KeyPair CHAVES_AC = Pki.chaves();
	private static final X509Certificate AC = Pki.raiz("CN=AC Teste", CHAVES_AC);

	private HttpsServer servidor;
	private int porta;

	private static X509Certificate emitir(String dn, KeyPair chaves) {
		return new Pki.Emissao(dn, chaves.getPublic(), AC, CHAVES_AC.getPrivate()).extensao("2.5.29.17", false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))).gerar();
	}

	private static KeyStore confianca() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null input creates an empty store, which must happen before any entry is
		// added.
		ks.load(null, null);
		ks.setCertificateEntry("ac", AC);
		return ks;
	}

	/** Servidor HTTPS que pede (sem exigir) certificado do cliente e responde com o sujeito dele. */
	@BeforeEach
	void iniciar() throws Exception {
		KeyPair chaves = Pki.chaves();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(Pki.pkcs12("servidor", chaves.getPrivate(), SENHA, emitir("CN=Servidor", chaves), AC), SENHA);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(confianca());
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// Port 0 lets the system choose a free loopback port; it is read back after start.
		servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(contexto) {
			@Override
			public void configure(HttpsParameters parametros) {
				SSLParameters ssl = contexto.getDefaultSSLParameters();
				// "Want" rather than "need" client authentication, so a handshake without a client
				// certificate still reaches the handler.
				ssl.setWantClientAuth(true);
				parametros.setSSLParameters(ssl);
			}
		});
		servidor.createContext("/", t -> {
			String cliente;
			try {
				// getPeerCertificates throws SSLPeerUnverifiedException when the client sent no
				// certificate, which is caught below.
				cliente = ((X509Certificate) ((HttpsExchange) t).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
			} catch (SSLPeerUnverifiedException e) {
				cliente = "anonimo";
			}
			ComunicacaoHTTPTest.responder(t, 200, "text/plain", cliente.getBytes());
		});
		servidor.start();
		porta = servidor.getAddress().getPort();
	}

	@AfterEach
	void parar() {
		servidor.stop(0);
		// Without this reset, the factory installed by setSSLParams would stay global and affect
		// later tests.
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
	}

	private static String gravar(KeyStore ks, File arquivo) throws Exception {
		try (OutputStream saida = new FileOutputStream(arquivo)) {
			ks.store(saida, SENHA);
		}
		return arquivo.getPath();
	}

	@Test
	void httpsComRepositorioDeConfiancaECertificadoDoCliente(@TempDir File dir) throws Exception {
		KeyPair chaves = Pki.chaves();
		String cliente = gravar(Pki.pkcs12("cliente", chaves.getPrivate(), SENHA, emitir("CN=Cliente", chaves), AC), new File(dir, "cliente.p12"));
		String confianca = gravar(confianca(), new File(dir, "confianca.p12"));

		// From here on, connections present CN=Cliente and trust the test CA.
		SSLUtils.setSSLParams(cliente, "senha", confianca, "senha");
		assertEquals("CN=Cliente", new String(new ComunicacaoHTTP().baixarArquivo("https://127.0.0.1:" + porta + "/")));

		// A wrong keystore password and a missing trust-store path are both reported as
		// ExcecaoLeituraArquivo.
		assertThrows(ExcecaoLeituraArquivo.class, () -> SSLUtils.setSSLParams(cliente, "errada", confianca, "senha"));
		assertThrows(ExcecaoLeituraArquivo.class, () -> SSLUtils.setSSLParams(cliente, "senha", dir.getPath() + "/falta.p12", "senha"));
	}

	@Test
	void httpsSemValidacaoDeCertificadoEHost() throws Exception {
		// "localhost" não consta do certificado (só o IP 127.0.0.1) e a AC não é confiável para a JVM
		String url = "https://localhost:" + porta + "/";
		ComunicacaoHTTP http = new ComunicacaoHTTP();
		ExcecaoAbrirConexao recusa = assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo(url));
		// The refusal keeps the SSLException from the handshake as its cause.
		assertTrue(recusa.getCause() instanceof SSLException, String.valueOf(recusa.getCause()));

		http.setIgnorarValidacaoSSL(true);
		// With validation off the handshake succeeds, but no client certificate is sent, so the
		// server answers anonimo.
		assertEquals("anonimo", new String(http.baixarArquivo(url)));
	}
}
