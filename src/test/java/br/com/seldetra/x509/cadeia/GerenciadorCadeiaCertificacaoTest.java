/*
 * Tests GerenciadorCadeiaCertificacao building a chain for a user certificate issued by an
 * intermediate AC under a root. In one test the chain is built from a given set of certificates.
 * In the other, the missing AC is fetched through the URL in the user's AIA from a local
 * ServidorArquivos. The fields are per instance, so each test gets new keys and certificates.
 */
package br.com.seldetra.x509.cadeia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.ServidorArquivos;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import testes.Pki;

class GerenciadorCadeiaCertificacaoTest {

	private final KeyPair chavesRaiz = Pki.chaves();

	private final X509Certificado raiz = new X509Certificado(Pki.raiz("CN=Raiz Cadeia", chavesRaiz));

	private final KeyPair chavesAc = Pki.chaves();

	/**
	 * ac(true) marks this certificate as a CA so it can issue the user certificates.
	 */
	private final X509Certificado ac = new X509Certificado(
			new Pki.Emissao("CN=AC Cadeia", chavesAc.getPublic(), raiz.getX509Certificate(), chavesRaiz.getPrivate()).ac(true).gerar());

	@Test
	void montaACadeiaAPartirDoConjunto() throws Exception {
		X509Certificado usuario = emitido(null);
		KeyPair outras = Pki.chaves();
		// This certificate has the same subject name as the real AC but its own key. A lookup by
		// name alone could pick it.
		X509Certificado homonima = new X509Certificado(Pki.raiz("CN=AC Cadeia", outras));
		List<X509Certificado> conjunto = Arrays.asList(raiz, homonima, ac);

		// The expected chain holds the real AC and not the homonymous one, even though the homonym
		// comes first in the set.
		assertEquals(Arrays.asList(usuario, ac, raiz), new GerenciadorCadeiaCertificacao(conjunto).getCadeiaCertificado(usuario));
		// With only the root available, the chain cannot be built and ExcecaoCadeia is thrown.
		assertThrows(ExcecaoCadeia.class, () -> new GerenciadorCadeiaCertificacao(Arrays.asList(raiz)).getCadeiaCertificado(usuario));
	}

	@Test
	void completaACadeiaPeloAIA() throws Exception {
		try (ServidorArquivos servidor = new ServidorArquivos()) {
			// The user's AIA points at the AC's encoded certificate, served locally.
			X509Certificado usuario = emitido(servidor.publicar("/ac.cer", ac.getEncoded()));
			GerenciadorCadeiaCertificacao gerenciador = new GerenciadorCadeiaCertificacao(Collections.singletonList(raiz));
			gerenciador.setObterCertificadosPorAIA(true);

			assertEquals(Arrays.asList(usuario, ac, raiz), gerenciador.getCadeiaCertificado(usuario));
			// After the AIA download, the managed set holds the downloaded AC alongside the root.
			assertEquals(2, gerenciador.getCertificadosGerenciados().size());
		}
	}

	/**
	 * aia may be null, which gives a certificate with no AIA entry.
	 */
	private X509Certificado emitido(String aia) {
		return new X509Certificado(
				new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac.getX509Certificate(), chavesAc.getPrivate()).aia(aia).gerar());
	}
}
