/*
 * Exercises the PKCS#11-backed repositories against real tools: a SoftHSM token made with
 * softhsm2-util, and an NSS database filled by certutil and pk12util inside a fake Firefox
 * directory. One PKCS#12 built in emitir is imported into both, and then listing, chain building,
 * signing with the stored key and removal are checked. Slot, PIN and Firefox directory reach the
 * code through system properties, which each test sets before use and clears in a finally block so
 * later tests see the earlier state. When the tools are missing, assumptions skip the test instead
 * of failing it.
 */
package br.com.seldetra.x509.repositorios.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

/**
 * Repositórios sobre o SunPKCS11: um token do SoftHSM (pacote softhsm2) e o banco NSS de um perfil
 * do Firefox feito com o certutil (pacote libnss3-tools). Sem essas ferramentas, os testes são
 * ignorados.
 */
class RepositorioPKCS11Test {

	/**
	 * Fixed path of the SoftHSM library; the token test is skipped when no file exists here.
	 */
	private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

	/**
	 * The key pairs are made once per class; the certificates from emitir and the PKCS#12 bytes
	 * depend on them.
	 */
	private static KeyPair chavesRaiz = Pki.chaves(), chaves = Pki.chaves();
	private static X509Certificate raiz, usuario;
	/**
	 * PKCS#12 with alias "usuario" and password "1234", holding the user key and its chain up to
	 * the root; both tool-based tests import it.
	 */
	private static byte[] pkcs12;

	@BeforeAll
	static void emitir() throws Exception {
		raiz = Pki.raiz("CN=Raiz Token,C=BR", chavesRaiz);
		usuario = new Pki.Emissao("CN=Usuario Token,C=BR", chaves.getPublic(), raiz, chavesRaiz.getPrivate()).gerar();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Pki.pkcs12("usuario", chaves.getPrivate(), "1234".toCharArray(), usuario, raiz).store(saida, "1234".toCharArray());
		pkcs12 = saida.toByteArray();
	}

	/**
	 * Merges stderr into stdout so one stream holds all the output, which becomes the assertion
	 * message when the exit code is not zero. Reading all output before waitFor keeps a verbose
	 * process from blocking on a full pipe.
	 */
	private static String executar(String... comando) throws Exception {
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String saida = new String(processo.getInputStream().readAllBytes());
		assertEquals(0, processo.waitFor(), saida);
		return saida;
	}

	/**
	 * Checks each PATH directory for an executable file with that name; with no match the result
	 * is false and the calling test is skipped.
	 */
	private static boolean existe(String programa) {
		return Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> new File(d, programa).canExecute());
	}

	/**
	 * Signs with the provider and private key the repository returns for "usuario", passing null
	 * as the password. It then verifies with the public key of the certificate from emitir under
	 * the default provider, so a match shows that the repository's key is the imported one.
	 */
	private static void assinaComAChaveDoUsuario(IRepositorio repositorio) throws Exception {
		Signature assinador = Signature.getInstance("SHA256withRSA", repositorio.getProvider("usuario"));
		assinador.initSign(repositorio.getChavePrivada("usuario", null));
		assinador.update("documento".getBytes());
		Signature verificador = Signature.getInstance("SHA256withRSA");
		verificador.initVerify(usuario.getPublicKey());
		verificador.update("documento".getBytes());
		assertTrue(verificador.verify(assinador.sign()));
	}

	private static List<String> nomes(List<X509Certificado> certificados) {
		return certificados.stream().map(X509Certificado::getAssuntoCN).collect(Collectors.toList());
	}

	@Test
	void semBibliotecaConfiguradaCadaOperacaoFalha() {
		// Runs only when the library property is unset; with it set, the repository could really
		// open a library and the failure would not be expected.
		assumeTrue(System.getProperty(RepositorioPKCS11.BIBLIOTECA) == null);
		assertThrows(ExcecaoX509Repositorio.class, () -> new RepositorioPKCS11().getTodosCertificados(TipoRepositorioEnum.RAIZ));
	}

	@Test
	void importaEAssinaNumTokenSoftHsm() throws Exception {
		assumeTrue(new File(SOFTHSM).isFile() && existe("softhsm2-util"), "softhsm2 não instalado");
		// The label is unique per run, so a token left over from an earlier run cannot collide
		// with this one.
		String rotulo = "teste" + System.nanoTime();
		// softhsm2-util prints the slot it assigned to the new token; the pattern extracts that
		// number for the SLOT property.
		Matcher slot = Pattern.compile("reassigned to slot (\\d+)")
				.matcher(executar("softhsm2-util", "--init-token", "--free", "--label", rotulo, "--pin", "1234", "--so-pin", "4321"));
		assertTrue(slot.find());
		// The slot and PIN are read from system properties, so they must be set before the
		// repository is created and initialized.
		System.setProperty(RepositorioPKCS11.SLOT, slot.group(1));
		System.setProperty(RepositorioPKCS11.SENHA, "1234");
		try {
			RepositorioPKCS11 token = new RepositorioPKCS11();
			token.inicializa(SOFTHSM);
			// Importing puts the user key and certificate on the token; after that, the personal
			// listing shows only the user, and the chain for "usuario" runs from the user up to
			// the root.
			token.adicionar(TipoRepositorioArquivo.PKCS12, pkcs12, "1234");

			assertEquals(Arrays.asList("Usuario Token"), nomes(token.getTodosCertificados(TipoRepositorioEnum.PESSOAL)));
			assertEquals(Arrays.asList("Usuario Token", "Raiz Token"), nomes(token.getCadeiaCertificacao("usuario")));
			assinaComAChaveDoUsuario(token);
			token.remover("usuario");
			assertFalse(token.hasAlias("usuario"));
		} finally {
			System.clearProperty(RepositorioPKCS11.SLOT);
			System.clearProperty(RepositorioPKCS11.SENHA);
			// Deleting the token by label in finally keeps SoftHSM from accumulating tokens across
			// runs, even when an assertion fails.
			executar("softhsm2-util", "--delete-token", "--token", rotulo);
		}
	}

	@Test
	void abreOBancoNssDoPerfilPadraoDoFirefox(@TempDir Path firefox) throws Exception {
		assumeTrue(existe("certutil") && existe("pk12util"), "libnss3-tools não instalado");
		// profiles.ini later points at this directory name; NSS tools address the database with
		// the sql: prefix.
		Path perfil = Files.createDirectory(firefox.resolve("abc.default"));
		Files.write(firefox.resolve("raiz.cer"), raiz.getEncoded());
		Files.write(firefox.resolve("usuario.p12"), pkcs12);
		executar("certutil", "-N", "-d", "sql:" + perfil, "--empty-password");
		// The trust flags make the root a trusted CA, so it appears in the root listing, apart
		// from the user certificate imported by pk12util.
		executar("certutil", "-A", "-d", "sql:" + perfil, "-n", "raiz", "-t", "CT,C,C", "-i", firefox.resolve("raiz.cer").toString());
		executar("pk12util", "-i", firefox.resolve("usuario.p12").toString(), "-d", "sql:" + perfil, "-W", "1234");
		// A non-default profile is listed first and abc.default carries Default=1, so the
		// resolution must choose by that flag and not by order.
		Files.write(firefox.resolve("profiles.ini"), "[General]\nStartWithLastProfile=1\n\n[Profile1]\nName=outro\nIsRelative=1\nPath=outro.perfil\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\nDefault=1\n".getBytes());
		System.setProperty(MozillaUtils.DIRETORIO, firefox.toString());
		try {
			// The resolved path is absolute, built from the Firefox directory plus the relative
			// Path entry.
			assertEquals(perfil.toAbsolutePath().toString(), MozillaUtils.getPerfilDefault());

			IRepositorio repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.MOZILLA);
			repositorio.inicializa(MozillaUtils.getPerfilDefault());
			assertEquals(Arrays.asList("Raiz Token"), nomes(repositorio.getTodosCertificados(TipoRepositorioEnum.RAIZ)));
			assertEquals(Arrays.asList("Usuario Token"), nomes(repositorio.getTodosCertificados(TipoRepositorioEnum.PESSOAL)));
			assinaComAChaveDoUsuario(repositorio);
			// o mesmo programa abre o banco de novo
			IRepositorio outro = RepositorioLocator.carregaRepositorio(TipoRepositorio.MOZILLA);
			outro.inicializa(MozillaUtils.getPerfilDefault());
			assertEquals(Arrays.asList("Raiz Token"), nomes(outro.getTodosCertificados(TipoRepositorioEnum.RAIZ)));
			assertEquals(Arrays.asList("Usuario Token"), nomes(outro.getTodosCertificados(TipoRepositorioEnum.PESSOAL)));

			// o Firefox novo indica o perfil da instalação numa seção [Install...]
			Files.write(firefox.resolve("profiles.ini"), "[Install4F96D1932A9F858E]\nDefault=outro.perfil\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
			// Once the appended install section names outro.perfil, it wins over the Default=1
			// profile, even though no such directory was created.
			assertEquals(firefox.resolve("outro.perfil").toAbsolutePath().toString(), MozillaUtils.getPerfilDefault());
		} finally {
			System.clearProperty(MozillaUtils.DIRETORIO);
		}
	}
}
