package br.com.seldetra.x509.lcr.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import testes.Pki;

class CacheX509LCREmMemoriaTest {

	private final KeyPair chaves = Pki.chaves();

	private final X509Certificate ac = Pki.raiz("CN=AC Cache", chaves);

	private final X509Certificado usuario = new X509Certificado(new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chaves.getPrivate()).gerar());

	@Test
	void removerELimparNaoDeixamIndiceVelho() throws Exception {
		X509LCR antiga = new X509LCR(Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-3), Pki.dias(5)));
		X509LCR recente = new X509LCR(Pki.lcr(ac, chaves.getPrivate(), Pki.dias(-1), Pki.dias(5)));
		CacheX509LCREmMemoria cache = new CacheX509LCREmMemoria(Arrays.asList(antiga, recente));
		String autoridade = antiga.getChaveDaAutoridade();

		assertEquals(antiga, cache.remove(autoridade));
		assertEquals(Collections.singletonList(recente), cache.getAll(autoridade));
		assertEquals(Collections.singletonList(recente), cache.getLCRs(Collections.singletonList(usuario)));
		cache.remove(autoridade);
		assertFalse(cache.containsKey(autoridade));
		assertTrue(cache.getLCRs(Collections.singletonList(usuario), Pki.dias(0)).isEmpty());

		cache.put(autoridade, recente);
		cache.clear();
		assertNull(cache.getAll(autoridade));
		assertTrue(cache.keySet().isEmpty());
	}
}
