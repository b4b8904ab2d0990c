/*
 * Tests the hashing and CMS helpers of X509Util, and the lookup of hash and signature algorithms
 * by OID, URI and name. Digests of "abc" are compared with fixed hex values. Stream hashing must
 * leave the stream readable from its start afterwards. CMS data is generated with Bouncy Castle in
 * attached and detached form so isAttached can be seen telling them apart.
 */
package br.com.seldetra.x509.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class X509UtilTest {

	private static final byte[] ABC = "abc".getBytes();

	@Test
	@SuppressWarnings("deprecation")
	void calculaHashesEmHexadecimal() throws Exception {
		// Both calcularHashString and toHexString give lowercase hex; a null algorithm is reported
		// as ExcecaoX509UtilCalcularHash rather than a NullPointerException.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", X509Util.calcularHashString(AlgoritmoHash.SHA1, ABC));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", X509Util.toHexString(X509Util.calcularHash(AlgoritmoHash.SHA256, ABC)));
		assertThrows(ExcecaoX509UtilCalcularHash.class, () -> X509Util.calcularHash(null, ABC));
	}

	@Test
	void hashDeStreamVoltaOStreamAoInicio(@TempDir Path dir) throws Exception {
		byte[] esperado = X509Util.calcularHash(AlgoritmoHash.SHA256, ABC);
		// BufferedInputStream supports mark and reset; after hashing, the next read must again
		// return 'a', so calcularHash puts the stream back where it started.
		InputStream memoria = new BufferedInputStream(new ByteArrayInputStream(ABC));
		assertArrayEquals(esperado, X509Util.calcularHash(AlgoritmoHash.SHA256, memoria));
		assertEquals('a', memoria.read());

		Path arquivo = Files.write(dir.resolve("abc.txt"), ABC);
		// FileInputStream has no mark support, yet this stream must also be back at its first byte
		// after hashing.
		try (InputStream entrada = new FileInputStream(arquivo.toFile())) {
			assertArrayEquals(esperado, X509Util.calcularHash(AlgoritmoHash.SHA256, entrada));
			assertEquals('a', entrada.read());
		}

		// Every read throws, and the IOException has to come out wrapped in
		// ExcecaoX509UtilCalcularHash.
		InputStream quebrado = new InputStream() {
			public int read() throws IOException {
				throw new IOException("falha de leitura");
			}
		};
		assertThrows(ExcecaoX509UtilCalcularHash.class, () -> X509Util.calcularHash(AlgoritmoHash.SHA1, quebrado));
	}

	@Test
	@SuppressWarnings("deprecation")
	void distingueAssinaturaCmsComConteudoDaDestacada() throws Exception {
		KeyPair chaves = Pki.chaves();
		X509Certificate certificado = Pki.raiz("CN=Assinante", chaves);
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSigner(chaves.getPrivate(), certificado, CMSSignedDataGenerator.DIGEST_SHA256);
		// The boolean passed to generate decides whether the content is embedded in the CMS
		// structure; "BC" names the Bouncy Castle provider.
		byte[] anexada = gerador.generate(new CMSProcessableByteArray(ABC), true, "BC").getEncoded();
		byte[] destacada = gerador.generate(new CMSProcessableByteArray(ABC), false, "BC").getEncoded();

		assertTrue(X509Util.isAttached(new ByteArrayInputStream(anexada)));
		assertFalse(X509Util.isAttached(new ByteArrayInputStream(destacada)));
		// Bytes that are not CMS at all make isAttached throw IllegalArgumentException instead of
		// returning false.
		assertThrows(IllegalArgumentException.class, () -> X509Util.isAttached(new ByteArrayInputStream(ABC)));
	}

	@Test
	void algoritmosPorOidUriENome() {
		assertEquals(AlgoritmoHash.SHA256, AlgoritmoHash.getAlgoritmo("2.16.840.1.101.3.4.2.1"));
		assertEquals(AlgoritmoHash.SHA1, AlgoritmoHash.getAlgoritmoDoURI("http://www.w3.org/2000/09/xmldsig#sha1"));
		assertEquals(AlgoritmoHash.SHA512, AlgoritmoHash.getInstance("SHA512"));
		// getInstance matches names case-sensitively, so the lowercase name yields null.
		assertEquals(null, AlgoritmoHash.getInstance("sha512"));
		AlgoritmoCifragem cifragem = AlgoritmoCifragem.getAlgoritmo("1.2.840.113549.1.1.11");
		assertEquals(AlgoritmoCifragem.SHA256_WITH_RSA_ENCRYPTION, cifragem);
		// A signature algorithm found by OID also carries its hash algorithm.
		assertEquals(AlgoritmoHash.SHA256, cifragem.getAlgoritmoHash());
	}
}
