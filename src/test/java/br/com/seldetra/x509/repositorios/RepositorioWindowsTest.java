package br.com.seldetra.x509.repositorios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.stubs.windows.ProvedorRepositorioWindows;
import br.com.seldetra.stubs.windows.RepositorioPasta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.repositorios.windows.MicrosoftApiKeyStore;
import br.com.seldetra.x509.repositorios.windows.RepositorioWindows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testes.Pki;

/**
 * Repositório do Windows (RepositorioLocator → RepositorioWindows → RepositorioBRy →
 * MicrosoftApiKeyStore) sobre o substituto do provider "bry-jce-msks", registrado pelo arquivo
 * stubs/windows.security (-Djava.security.properties, no argLine do surefire).
 */
class RepositorioWindowsTest {

	/**
	 * Password for every PKCS#12 file written here, used for both the store and its key, and
	 * handed to the stub as a property.
	 */
	private static final char[] SENHA = "teste".toCharArray();

	/**
	 * Values the two stub properties had before this class set them.
	 */
	private static final Properties ANTERIORES = new Properties();

	private static Path pasta;
	private static KeyPair chavesRaiz = Pki.chaves(), chavesAc = Pki.chaves(), chavesUsuario = Pki.chaves();
	/**
	 * outro sits in both MY and ADDRESSBOOK, with no private key anywhere.
	 */
	private static X509Certificate raiz, ac, usuario, outro;

	@BeforeAll
	static void montarRepositorio() throws Exception {
		raiz = Pki.raiz("CN=Raiz Windows Teste,C=BR", chavesRaiz);
		// ac(true) makes the certificate a CA, issuer of every other end-entity certificate here.
		ac = new Pki.Emissao("CN=AC Windows Teste,C=BR", chavesAc.getPublic(), raiz, chavesRaiz.getPrivate()).ac(true).gerar();
		usuario = new Pki.Emissao("CN=Usuario Windows:11122233344,C=BR", chavesUsuario.getPublic(), ac, chavesAc.getPrivate()).gerar();
		outro = new Pki.Emissao("CN=Outro Windows,C=BR", Pki.chaves().getPublic(), ac, chavesAc.getPrivate()).gerar();

		pasta = Files.createTempDirectory("repositorio-windows");
		// só o certificado do usuário no PKCS#12: a cadeia vem dos repositórios CA e ROOT
		gravarPkcs12("MY/usuario-win.p12", "usuario", chavesUsuario.getPrivate(), usuario);
		KeyPair chavesDescartavel = Pki.chaves();
		// The disposable entry carries its CA in the PKCS#12 file and is the only file removed by
		// a test.
		gravarPkcs12("MY/descartavel-win.p12", "x", chavesDescartavel.getPrivate(),
				new Pki.Emissao("CN=Descartavel Windows,C=BR", chavesDescartavel.getPublic(), ac, chavesAc.getPrivate()).gerar(), ac);
		// A personal certificate without a key: it is listed and has an alias, but getChavePrivada
		// fails for it.
		gravar("MY/sem-chave-win.cer", outro);
		gravar("ADDRESSBOOK/outro-win.cer", outro);
		gravar("CA/ac-win.cer", ac);
		gravar("ROOT/raiz-win.cer", raiz);
		// For each property, keeps any existing value in ANTERIORES before overwriting it.
		for (String[] propriedade : new String[][] { { RepositorioPasta.DIRETORIO, pasta.toString() }, { RepositorioPasta.SENHA, new String(SENHA) } }) {
			if (System.getProperty(propriedade[0]) != null) {
				ANTERIORES.setProperty(propriedade[0], System.getProperty(propriedade[0]));
			}
			System.setProperty(propriedade[0], propriedade[1]);
		}
	}

	@AfterAll
	static void restaurar() throws Exception {
		System.clearProperty(RepositorioPasta.DIRETORIO);
		System.clearProperty(RepositorioPasta.SENHA);
		// Clearing first and then putAll removes the values this class added and restores only the
		// ones that existed before.
		System.getProperties().putAll(ANTERIORES);
		try (Stream<Path> arquivos = Files.walk(pasta)) {
			// Reverse order deletes files before their directories, which must be empty to be
			// deleted.
			arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static void gravar(String nome, X509Certificate certificado) throws Exception {
		Files.createDirectories(pasta.resolve(nome).getParent());
		Files.write(pasta.resolve(nome), certificado.getEncoded());
	}

	private static void gravarPkcs12(String nome, String alias, PrivateKey chave, X509Certificate... cadeia) throws Exception {
		Files.createDirectories(pasta.resolve(nome).getParent());
		try (OutputStream saida = new FileOutputStream(pasta.resolve(nome).toFile())) {
			Pki.pkcs12(alias, chave, SENHA, cadeia).store(saida, SENHA);
		}
	}

	private static List<String> nomes(List<X509Certificado> certificados) {
		// Sorted CNs make the assertions independent of listing order.
		return certificados.stream().map(X509Certificado::getAssuntoCN).sorted().collect(Collectors.toList());
	}

	@Test
	void listaOsCertificadosDeCadaRepositorio() throws Exception {
		IRepositorio repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
		assertTrue(repositorio instanceof RepositorioWindows);

		List<X509Certificado> pessoais = repositorio.getTodosCertificados();
		// containsAll rather than equality, because the disposable entry may or may not still
		// exist depending on test order.
		assertTrue(nomes(pessoais).containsAll(Arrays.asList("Outro Windows", "Usuario Windows:11122233344")));
		// The alias is the file name without its extension.
		X509Certificado doUsuario = pessoais.stream().filter(c -> c.getAlias().equals("usuario-win")).findFirst().get();
		assertEquals(new X509Certificado(usuario), doUsuario);
		assertTrue(repositorio.getTodosAlias().containsAll(Arrays.asList("usuario-win", "sem-chave-win")));
		// RAIZ maps to ROOT, AC to CA and OUTROS to ADDRESSBOOK.
		assertEquals(Arrays.asList("Raiz Windows Teste"), nomes(repositorio.getTodosCertificados(TipoRepositorioEnum.RAIZ)));
		assertEquals(Arrays.asList("AC Windows Teste"), nomes(repositorio.getTodosCertificados(TipoRepositorioEnum.AC)));
		assertEquals(Arrays.asList("Outro Windows"), nomes(repositorio.getTodosCertificados(TipoRepositorioEnum.OUTROS)));
	}

	@Test
	void chaveProviderECadeiaDoAlias() throws Exception {
		IRepositorio repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
		X509Certificado certificado = repositorio.getCertificado("usuario-win");
		assertEquals("usuario-win", certificado.getAlias());
		// The chain reaches the root even though the user's PKCS#12 file holds only the user
		// certificate; CA and root come from the CA and ROOT folders.
		assertEquals(Arrays.asList(new X509Certificado(usuario), new X509Certificado(ac), new X509Certificado(raiz)),
				repositorio.getCadeiaCertificacao("usuario-win"));

		// os testes de PDF assinam com a chave e o provider do alias, por este repositório (PdfTeste)
		assertEquals(chavesUsuario.getPrivate(), repositorio.getChavePrivada("usuario-win", null));
		assertEquals(ProvedorRepositorioWindows.NOME, repositorio.getProvider("usuario-win").getName());

		// Lookup by issuer DN text and serial returns the same entry as lookup by alias.
		assertEquals(certificado, repositorio.getCertificadoPorEmissorSerial(ac.getSubjectX500Principal().getName(), usuario.getSerialNumber()));
		assertThrows(ExcecaoChavePrivadaIrrecuperavel.class, () -> repositorio.getChavePrivada("sem-chave-win", null));
		// An unknown alias yields null, not an exception.
		assertNull(repositorio.getCertificado("inexistente"));
	}

	@Test
	void certificadoForaDoRepositorioPessoalTemCadeiaPelosRepositoriosCaERoot() throws Exception {
		IRepositorio repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
		X509Certificado estranho = new X509Certificado(new Pki.Emissao("CN=Estranho,C=BR", Pki.chaves().getPublic(), ac, chavesAc.getPrivate()).gerar());
		assertFalse(repositorio.hasCertificado(estranho));
		assertNull(repositorio.getAlias(estranho));
		// The chain of a certificate outside the repository lists only the CA and the root, not
		// the certificate itself.
		List<X509Certificado> cadeia = repositorio.getCadeiaCertificacao(estranho);
		assertEquals(Arrays.asList("AC Windows Teste", "Raiz Windows Teste"), nomes(cadeia));
		assertTrue(repositorio.hasCertificado(repositorio.getCertificado("usuario-win")));
	}

	@Test
	void removerApagaDoRepositorio() throws Exception {
		IRepositorio repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
		assertTrue(repositorio.hasAlias("descartavel-win"));
		repositorio.remover("descartavel-win");
		assertFalse(repositorio.hasAlias("descartavel-win"));
		// Removing the alias also deletes its backing file in MY.
		assertFalse(Files.exists(pasta.resolve("MY/descartavel-win.p12")));
	}

	@Test
	void locatorDoProviderPorNome() throws Exception {
		MicrosoftApiKeyStore locator = new MicrosoftApiKeyStore();
		// The provider name given in mixed case still loads; the key store opened with the
		// lowercase name contains the personal aliases.
		assertTrue(locator.carregarProvider("Bry-Jce-MSKS"));
		assertTrue(locator.getKeyStore("bry-jce-msks").containsAlias("usuario-win"));
		// This CA key store sees the alias of the file in ROOT; an unknown name on 704 raises
		// ExcecaoCarregandoKeyStore.
		assertTrue(locator.getCAKeyStore("assembla").containsAlias("raiz-win"));
		assertThrows(ExcecaoCarregandoKeyStore.class, () -> locator.getKeyStore("outro"));
	}

	@Test
	void semOProviderOSistemaNaoESuportado() throws Exception {
		Provider provider = Security.getProvider(ProvedorRepositorioWindows.NOME);
		// Security positions are 1-based while indexOf is 0-based, hence + 1 to put the provider
		// back in its original slot.
		int posicao = Arrays.asList(Security.getProviders()).indexOf(provider) + 1;
		Security.removeProvider(ProvedorRepositorioWindows.NOME);
		try {
			assertThrows(ExcecaoSistemaOperacionalNaoSuportado.class, () -> RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS));
		} finally {
			// Reinstalled in finally so the other tests in this class still find the provider.
			Security.insertProviderAt(provider, posicao);
		}
	}
}
