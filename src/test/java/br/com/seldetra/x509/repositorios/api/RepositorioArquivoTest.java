/*
 * Tests that RepositorioArquivo opens keystores from a file path or from bytes, lists aliases,
 * tells key entries from trusted-certificate entries, and reports a wrong password, an absent file
 * and unreadable content with three distinct exceptions. The PKCS#12 case builds a two-level chain
 * with Pki, writes it to a temporary file and reopens it. The JKS case keeps the store in memory
 * and gives the key a password different from the store's.
 */
package br.com.seldetra.x509.repositorios.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class RepositorioArquivoTest {

	@Test
	void abreArquivoPkcs12ComSenha(@TempDir Path dir) throws Exception {
		KeyPair chavesRaiz = Pki.chaves(), chaves = Pki.chaves();
		X509Certificate raiz = Pki.raiz("CN=Raiz Arquivo", chavesRaiz);
		X509Certificate usuario = new Pki.Emissao("CN=Usuario Arquivo", chaves.getPublic(), raiz, chavesRaiz.getPrivate()).gerar();
		KeyStore pkcs12 = Pki.pkcs12("usuario", chaves.getPrivate(), "1234".toCharArray(), usuario, raiz);
		// The root is also stored as its own trusted entry, so the store has one alias of each
		// kind to tell apart.
		pkcs12.setCertificateEntry("raiz", raiz);
		String caminho = dir.resolve("usuario.p12").toString();
		try (OutputStream saida = new FileOutputStream(caminho)) {
			pkcs12.store(saida, "1234".toCharArray());
		}

		RepositorioArquivo arquivo = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, caminho, "1234");
		// Aliases are sorted before comparing because the assertion does not rely on the store's
		// listing order.
		assertEquals(Arrays.asList("raiz", "usuario"), arquivo.getTodosAlias().stream().sorted().toList());
		assertTrue(arquivo.isKeyEntry("usuario"));
		assertFalse(arquivo.isKeyEntry("raiz"));
		KeyStore.PrivateKeyEntry entrada = arquivo.getPrivateKeyEntry("usuario", "1234");
		assertEquals(chaves.getPrivate(), entrada.getPrivateKey());
		// The chain has two certificates: the user certificate and the root passed to Pki.pkcs12.
		assertEquals(2, entrada.getCertificateChain().length);
		assertEquals(raiz, arquivo.getTrustedCertificateEntry("raiz").getTrustedCertificate());
		// A trusted-entry lookup under a key alias yields null instead of throwing, and so does a
		// private-key lookup under an unknown alias.
		assertNull(arquivo.getTrustedCertificateEntry("usuario"));
		assertNull(arquivo.getPrivateKeyEntry("inexistente", "1234"));

		// All three failures happen at construction, so the constructor loads the store and checks
		// its password there; three arbitrary bytes are not a readable keystore.
		assertThrows(ExcecaoSenhaInvalida.class, () -> new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, caminho, "errada"));
		assertThrows(ExcecaoArquivoInexistente.class, () -> new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, dir.resolve("nada.p12").toString(), "1234"));
		assertThrows(ExcecaoArquivoRepositorioInvalido.class, () -> new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, new byte[] { 1, 2, 3 }, "1234"));
	}

	@Test
	void abreArquivoJks() throws Exception {
		KeyPair chaves = Pki.chaves();
		KeyStore jks = KeyStore.getInstance("JKS");
		// load(null, null) initializes an empty store; setKeyEntry on a keystore that was never
		// loaded throws.
		jks.load(null, null);
		// The key password "segredo" differs from the store password "1234", and the assertions
		// below depend on that difference.
		jks.setKeyEntry("chave", chaves.getPrivate(), "segredo".toCharArray(), new X509Certificate[] { Pki.raiz("CN=Jks", chaves) });
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		jks.store(saida, "1234".toCharArray());

		RepositorioArquivo arquivo = new RepositorioArquivo(TipoRepositorioArquivo.JKS, saida.toByteArray(), "1234");
		assertEquals(Arrays.asList("chave"), arquivo.getTodosAlias());
		assertThrows(ExcecaoSenhaInvalida.class, () -> arquivo.getPrivateKeyEntry("chave", "1234"), "a chave tem senha própria");
		assertEquals(chaves.getPrivate(), arquivo.getPrivateKeyEntry("chave", "segredo").getPrivateKey());
	}
}
