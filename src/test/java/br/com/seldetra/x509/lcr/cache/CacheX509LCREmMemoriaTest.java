/*
 * Tests CacheX509LCREmMemoria, which keeps a list of CRLs per authority key identifier. Covers
 * removing one entry at a time, looking up CRLs for certificates with and without a date,
 * clearing, and keeping CRLs that lack a CRL number extension. Each test instance has its own
 * self-signed CA and a user certificate it issued.
 */
package br.com.seldetra.x509.lcr.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.jupiter.api.Test;

import testes.Pki;

class CacheX509LCREmMemoriaTest {

	private final KeyPair chaves = Pki.chaves();

	private final X509Certificate ac = Pki.raiz("CN=AC Cache", chaves);

	private final X509Certificado usuario = new X509Certificado(new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chaves.getPrivate()).gerar());

	@Test
	void removerELimparNaoDeixamIndiceVelho() throws Exception {
		// Both CRLs share the CA's authority key; antiga's thisUpdate is two days earlier.
		X509LCR antiga = new X509LCR(Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-3), Pki.dias(5)));
		X509LCR recente = new X509LCR(Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-1), Pki.dias(5)));
		CacheX509LCREmMemoria cache = new CacheX509LCREmMemoria(Arrays.asList(antiga, recente));
		String autoridade = antiga.getChaveDaAutoridade();

		// remove takes one CRL per call, here antiga, and leaves recente under the same key.
		assertEquals(antiga, cache.remove(autoridade));
		assertEquals(Collections.singletonList(recente), cache.getAll(autoridade));
		// Lookup by certificate goes through the user's authority key and sees only the remaining
		// CRL.
		assertEquals(Collections.singletonList(recente), cache.getLCRs(Collections.singletonList(usuario)));
		cache.remove(autoridade);
		// Removing the last CRL also drops the key, so the date-filtered lookup that follows finds
		// nothing.
		assertFalse(cache.containsKey(autoridade));
		assertTrue(cache.getLCRs(Collections.singletonList(usuario), Pki.dias(0)).isEmpty());

		cache.put(autoridade, recente);
		cache.clear();
		// After clear, getAll gives null for an absent key rather than an empty list.
		assertNull(cache.getAll(autoridade));
		assertTrue(cache.keySet().isEmpty());
	}

	/** LCRs sem número, de 11/01 e de 01/11 às 10:00 GMT: números diferentes, o da mais antiga menor; a cache guarda as duas. */
	@Test
	void lcrsSemNumeroDeDatasDiferentes() throws Exception {
		X509LCR janeiro = lcrSemNumero("2025-01-11T10:00:00Z");
		X509LCR novembro = lcrSemNumero("2025-11-01T10:00:00Z");
		CacheX509LCREmMemoria cache = new CacheX509LCREmMemoria(Arrays.asList(janeiro, novembro));

		// The number UteisCache assigns to a CRL without the extension orders the January CRL
		// before the November one.
		assertTrue(UteisCache.getNumeroLCR(janeiro).compareTo(UteisCache.getNumeroLCR(novembro)) < 0);
		// getAll lists both in insertion order; neither replaces the other although both lack a
		// number.
		assertEquals(Arrays.asList(janeiro, novembro), cache.getAll(janeiro.getChaveDaAutoridade()));
	}

	/** LCR da AC sem a extensão do número, publicada na data dada. */
	@SuppressWarnings("deprecation")
	private X509LCR lcrSemNumero(String publicacao) throws Exception {
		Date data = Date.from(Instant.parse(publicacao));
		// Built by hand so the authority key identifier is the only extension.
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(ac.getSubjectX500Principal());
		g.setThisUpdate(data);
		// The next update is 86400000 ms, that is 24 hours, after publication.
		g.setNextUpdate(new Date(data.getTime() + 86400000L));
		g.setSignatureAlgorithm("SHA256withRSA");
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(ac));
		// Signing needs a provider registered under the name BC.
		return new X509LCR(g.generate(chaves.getPrivate(), "BC"));
	}
}
