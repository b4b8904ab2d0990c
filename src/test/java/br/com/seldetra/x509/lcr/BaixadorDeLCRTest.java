/*
 * Tests BaixadorDeLCR against a local ServidorArquivos that counts requests per path.
 * CacheX509LCREmArquivo is pointed at a per-test temporary directory through REPOSITORIO_LCR. Each
 * test gets a new self-signed CA, server and cache directory; the property is set before each test
 * and cleared after it. Request counts show whether a CRL came from the network or from the file
 * cache.
 */
package br.com.seldetra.x509.lcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.estrategias.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.net.URL;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class BaixadorDeLCRTest {

	@TempDir
	Path cache;

	private final KeyPair chaves = Pki.chaves();

	/**
	 * Self-signed; the same key pair signs both the CRLs and the user certificates.
	 */
	private final X509Certificate ac = Pki.raiz("CN=AC LCR", chaves);

	private ServidorArquivos servidor;

	@BeforeEach
	void iniciar() throws Exception {
		// Points the CRL file cache at this test's directory; parar clears it so the setting does
		// not outlive the test.
		System.setProperty(CacheX509LCREmArquivo.REPOSITORIO_LCR, cache.toString());
		servidor = new ServidorArquivos();
	}

	@AfterEach
	void parar() {
		servidor.close();
		System.clearProperty(CacheX509LCREmArquivo.REPOSITORIO_LCR);
	}

	@Test
	void baixaPelaUrlEReusaOCacheEmArquivo() throws Exception {
		// The CRL is valid from one day ago to seven days ahead.
		X509CRL crl = Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-1), Pki.dias(7));
		URL url = new URL(servidor.publicar("/ac.crl", crl.getEncoded()));

		// Two downloaders and two cache objects share one directory, and only one request reaches
		// the server, so the second result is read from disk.
		assertEquals(crl, new BaixadorDeLCR(new CacheX509LCREmArquivo()).baixarLCR(url).getX509crl());
		assertEquals(crl, new BaixadorDeLCR(new CacheX509LCREmArquivo()).baixarLCR(url).getX509crl());
		assertEquals(1, servidor.pedidos("/ac.crl"));
	}

	@Test
	void lcrVencidaNoCacheEhBaixadaDeNovo() throws Exception {
		// The next update was two days ago, so the cached copy is stale and the second call
		// downloads again, making 2 requests.
		URL url = new URL(servidor.publicar("/ac.crl", Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-9), Pki.dias(-2)).getEncoded()));
		BaixadorDeLCR baixador = new BaixadorDeLCR(new CacheX509LCREmArquivo());
		baixador.baixarLCR(url);
		X509CRL nova = Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-1), Pki.dias(7));
		// Replaces the response at the same path.
		servidor.publicar("/ac.crl", nova.getEncoded());

		assertEquals(nova, baixador.baixarLCR(url).getX509crl());
		assertEquals(2, servidor.pedidos("/ac.crl"));
	}

	@Test
	void baixaPeloPontoDeDistribuicaoDoCertificado() throws Exception {
		X509CRL crl = Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-1), Pki.dias(7));
		String url = servidor.publicar("/ac.crl", crl.getEncoded());
		X509Certificate usuario = new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chaves.getPrivate()).lcr(url).gerar();

		assertEquals(crl, new BaixadorDeLCR().baixarLCR(new X509Certificado(usuario)).getX509crl());
		// The root has no distribution point, which yields null rather than an exception.
		assertNull(new BaixadorDeLCR().baixarLCR(new X509Certificado(ac)));
	}

	@Test
	void pontoDeDistribuicaoInacessivelOuSemLCR() throws Exception {
		// Null content makes the server answer 404, which maps to ExcecaoLCRCaminhoInvalido; bytes
		// that are not a CRL map to ExcecaoLCRNaoDefinida.
		String semArquivo = servidor.publicar("/vazio.crl", (byte[]) null);
		String lixo = servidor.publicar("/lixo.crl", "nao e LCR".getBytes("UTF-8"));

		assertThrows(ExcecaoLCRCaminhoInvalido.class, () -> new BaixadorDeLCR().baixarLCR(emitido(semArquivo)));
		assertThrows(ExcecaoLCRNaoDefinida.class, () -> new BaixadorDeLCR().baixarLCR(emitido(lixo)));
	}

	private X509Certificado emitido(String urlLcr) {
		return new X509Certificado(new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chaves.getPrivate()).lcr(urlLcr).gerar());
	}
}
