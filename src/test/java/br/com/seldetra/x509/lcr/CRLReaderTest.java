/*
 * Tests CRLReader picking, from a folder of CRL files, the one that applies to a certificate's
 * issuer. The CRL must be verifiable against issuer certificates from a chain folder or added with
 * addEmissores. Also covers reading a single X509LCR from a file. The fields are instance fields,
 * so each test gets new temporary folders and a new root, CA and user chain.
 */
package br.com.seldetra.x509.lcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class CRLReaderTest {

	@TempDir
	Path lcrs;

	@TempDir
	Path cadeia;

	private final KeyPair chavesRaiz = Pki.chaves();

	private final X509Certificate raiz = Pki.raiz("CN=Raiz Leitor", chavesRaiz);

	private final KeyPair chavesAc = Pki.chaves();

	/**
	 * The user is issued by this CA, so its CRLs are the ones the reader must find.
	 */
	private final X509Certificate ac = new Pki.Emissao("CN=AC Leitor", chavesAc.getPublic(), raiz, chavesRaiz.getPrivate()).ac(true).gerar();

	private final X509Certificate usuario = new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chavesAc.getPrivate()).gerar();

	@Test
	void leDaPastaAMaisRecenteDoEmissorERecusaAExpirada() throws Exception {
		gravar(cadeia, "ac.cer", ac.getEncoded());
		// Two genuine CRLs differ only in thisUpdate (3 days ago and 2 days ago); the newer one
		// must win.
		gravar(lcrs, "antiga.crl", Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-3), Pki.dias(5)).getEncoded());
		X509CRL recente = Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-2), Pki.dias(5));
		gravar(lcrs, "recente.crl", recente.getEncoded());
		KeyPair outras = Pki.chaves();
		// A forged CRL comes from a different self-signed certificate with the same DN and is the
		// newest (1 day ago). It is not returned, so newness alone does not select a CRL. The text
		// file on 354 is ignored.
		gravar(lcrs, "falsa.crl", Pki.lcr(Pki.raiz("CN=AC Leitor", outras), outras.getPrivate(), Pki.dias(-1), Pki.dias(5)).getEncoded());
		gravar(lcrs, "leiame.txt", "texto".getBytes("UTF-8"));
		CRLReader leitor = new CRLReader(lcrs.toString(), cadeia.toString());

		assertEquals(recente, leitor.getCRL(usuario));
		// No CRL issued by the root is in the folder.
		assertNull(leitor.getCRL(raiz));
		// Ten days ahead is past the five-day next update, so the selected CRL counts as expired.
		leitor.setDataVerificacao(Pki.dias(10));
		assertThrows(ExcecaoLCRExpirada.class, () -> leitor.getCRL(usuario));
	}

	/** Sem a pasta da cadeia, a LCR falsa (mesmo emissor, outra chave, mais recente) não é aceita; com a cadeia dada, vale a verdadeira. */
	@Test
	void semACadeiaRecusaALCRFalsa() throws Exception {
		X509CRL verdadeira = Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-2), Pki.dias(5));
		gravar(lcrs, "verdadeira.crl", verdadeira.getEncoded());
		KeyPair outras = Pki.chaves();
		gravar(lcrs, "falsa.crl", Pki.lcr(Pki.raiz("CN=AC Leitor", outras), outras.getPrivate(), Pki.dias(-1), Pki.dias(5)).getEncoded());
		CRLReader leitor = new CRLReader(lcrs.toString(), null);

		// With no chain folder and no issuers added, even the genuine CRL is not returned.
		assertNull(leitor.getCRL(usuario));
		// Once the CA certificate is known, the genuine CRL is verified and the forged one is
		// still excluded.
		leitor.addEmissores(Collections.singletonList(new X509Certificado(ac)));
		assertEquals(verdadeira, leitor.getCRL(usuario));
	}

	@Test
	void lerArquivoDeLCR() throws Exception {
		X509CRL crl = Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-1), Pki.dias(5));
		X509LCR lcr = new X509LCR(gravar(lcrs, "ac.crl", crl.getEncoded()));

		assertEquals(crl, lcr.getX509crl());
		assertEquals(new X509Certificado(usuario).getChaveDaAutoridade(), lcr.getChaveDaAutoridade());
		assertEquals(new X509Certificado(usuario).getX509EmissorDN(), lcr.getX509EmissorDN());
		// A missing file, an empty file and a certificate's bytes in place of a CRL raise three
		// distinct exceptions.
		assertThrows(ExcecaoLCRCaminhoInvalido.class, () -> new X509LCR(new File(lcrs.toFile(), "nao.crl").getPath()));
		assertThrows(ExcecaoLCRNaoDefinida.class, () -> new X509LCR(gravar(lcrs, "vazia.crl", new byte[0])));
		assertThrows(ExcecaoLCRInvalida.class, () -> new X509LCR(gravar(lcrs, "ruim.crl", ac.getEncoded())));
		// Six days ahead is past the next update, so a null second date throws. With a second date
		// four days ahead, inside the CRL's validity window, the same call on 389 does not throw.
		assertThrows(ExcecaoLCRExpirada.class, () -> lcr.isValida(Pki.dias(6), null));
		lcr.isValida(Pki.dias(6), Pki.dias(4));
	}

	private static String gravar(Path pasta, String nome, byte[] conteudo) throws Exception {
		// Returns the written path as a string for the path-based constructors.
		return Files.write(pasta.resolve(nome), conteudo).toString();
	}
}
