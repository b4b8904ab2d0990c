/*
 * Loads a set of native libraries for the running operating system and JVM bitness, extracting
 * packaged copies to a temporary directory when the library path cannot supply them.
 * carregarBibliotecas picks a platform folder such as win-x86-64 or linux-x86-32 and prepares a
 * per-project, per-version directory under java.io.tmpdir. It appends that directory, and an
 * optional extra path, to java.library.path, then hands the list to copiarBibliotecas. Each
 * library is first tried by name through System.loadLibrary; if that fails, its bytes are read
 * from the classpath, written to the temporary directory when they differ, and loaded by absolute
 * path. Loaded state is tracked per Biblioteca object, and the static fields are read from system
 * properties once, at class initialization.
 */
package br.com.seldetra.comuns.bibliotecaNativa;

import br.com.seldetra.comuns.bibliotecaNativa.dto.Biblioteca;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BibliotecaNativa {

	private static Logger logger = Logger.getLogger(BibliotecaNativa.class.getName());

	private static final String WINDOWS_NAME = "Windows";
	private static final String LINUX_NAME = "Linux";

	/**
	 * Reading a property can throw SecurityException, and obterPropriedade turns that into null,
	 * so every value derived below must tolerate null. OS_NAME has to stay declared above
	 * IS_WINDOWS and IS_LINUX, because static fields initialize in order and isOsName would
	 * otherwise see null and return false.
	 */
	private static final String OS_NAME = BibliotecaNativa.obterPropriedade("os.name");
	/**
	 * Holds "32" or "64" on JVMs that set this property; any other value, including null, makes
	 * carregarBibliotecas reject the platform.
	 */
	private static final String ARCH_MODEL = BibliotecaNativa.obterPropriedade("sun.arch.data.model");

	private static final boolean IS_WINDOWS = BibliotecaNativa.isOsName(WINDOWS_NAME);
	private static final boolean IS_LINUX = BibliotecaNativa.isOsName(LINUX_NAME);

	private static final String TMPDIR_KEY = "java.io.tmpdir";
	private static final String TMP_DIR = BibliotecaNativa.obterPropriedade("java.io.tmpdir");
	private static final String LIBRARY_PATH_KEY = "java.library.path";

	/**
	 * Used by adicionarDirAoLibraryPath to join entries, for example ";" on Windows and ":" on
	 * Linux.
	 */
	private static final String PATH_SEPARATOR = BibliotecaNativa.obterPropriedade("path.separator");

	private BibliotecaNativa() {
	}

	/**
	 * pProjeto and pVersao name the temporary folder, pNovoPath is an optional extra directory for
	 * java.library.path, and pBibliotecas are base names without extension, each wrapped in a
	 * fresh unloaded Biblioteca. Returns normally only when every library ended up loaded;
	 * otherwise it throws RuntimeException.
	 */
	public static void carregarBibliotecas(final String pProjeto, final String pVersao, final String pNovoPath,
			final String... pBibliotecas) {
		boolean ok = false;
		final List<Biblioteca> bibliotecas = new ArrayList<Biblioteca>();
		for (final String i_nome : pBibliotecas) {
			final Biblioteca b = new Biblioteca();
			b.setNome(i_nome);
			b.setCarregada(false);
			bibliotecas.add(b);
		}
		final boolean isWin = BibliotecaNativa.IS_WINDOWS;
		final boolean isLinux = BibliotecaNativa.IS_LINUX;
		final boolean is32 = "32".equals(BibliotecaNativa.ARCH_MODEL);
		final boolean is64 = "64".equals(BibliotecaNativa.ARCH_MODEL);

		// Bitness is checked before the operating system, so a JVM without a recognised bitness
		// fails even on Windows or Linux.
		if (!is32 && !is64) {
			throw new RuntimeException("Arquitetura não suportada!");
		}

		// Builds the platform folder name: Windows 64-bit gives "win-x86-64" with ".dll", and
		// Linux 32-bit gives "linux-x86-32" with ".so". The same string names the classpath folder
		// and the last level of the temporary directory.
		String end = "-x86-";
		String ext = null;
		if (isWin) {
			end = "win" + end;
			ext = ".dll";
		} else if (isLinux) {
			end = "linux" + end;
			ext = ".so";
		} else {
			throw new RuntimeException("Sistema operacional não suportado!");
		}
		if (is32) {
			end += "32";
		} else if (is64) {
			end += "64";
		}
		// Snapshot versions get their temporary directory wiped on every call, so rebuilt binaries
		// carrying the same version string are not reused.
		final boolean isSnapshot = pVersao.contains("-SNAPSHOT");
		try {
			final String dirTemp = BibliotecaNativa.criarDiretorio(pProjeto, pVersao, isSnapshot, end);
			// The temporary directory is added before any load attempt so that System.loadLibrary
			// in copiarBibliotecas can find files extracted on an earlier run.
			BibliotecaNativa.adicionarDirAoLibraryPath(dirTemp);
			if (pNovoPath != null) {
				BibliotecaNativa.adicionarDirAoLibraryPath(pNovoPath);
			}
			// If any library is still unloaded, one more pass loads every library by name;
			// libraries already marked loaded are only logged and count as success.
			ok = BibliotecaNativa.copiarBibliotecas(bibliotecas, isSnapshot, end, ext, dirTemp);
			if (!ok) {
				ok = BibliotecaNativa.carregarTodasBibliotecas(bibliotecas);
			}
		} catch (final SecurityException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final NoSuchFieldException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		if (!ok) {
			throw new RuntimeException("Bibliotecas nativas não foram carregadas!");
		}
	}

	/**
	 * Combines every result with &= rather than short-circuiting, so each library is still
	 * attempted after an earlier one fails.
	 */
	private static boolean carregarTodasBibliotecas(final List<Biblioteca> bibliotecas) {
		boolean ok = true;
		for (final Biblioteca i_bib : bibliotecas) {
			ok &= BibliotecaNativa.carregarBiblioteca(i_bib, null);
		}
		return ok;
	}

	/**
	 * With pArquivo null the library is resolved by name through java.library.path; otherwise it
	 * is loaded from that exact file. Returns true on success or when the object is already marked
	 * loaded. Only UnsatisfiedLinkError becomes false; other errors propagate.
	 */
	protected static boolean carregarBiblioteca(final Biblioteca pBiblioteca, final File pArquivo) {
		String nomeLib = pBiblioteca.getNome();
		if (BibliotecaNativa.IS_LINUX) {
			// System.loadLibrary adds the lib prefix on Linux, so the stored name drops its first
			// three characters: "libexemplo" becomes "exemplo".
			nomeLib = nomeLib.substring(3);
		}
		try {
			if (pBiblioteca.isCarregada()) {
				BibliotecaNativa.logger.severe("Biblioteca " + nomeLib + " já carregada!");
			} else {
				if (pArquivo == null) {
					System.loadLibrary(nomeLib);
				} else {
					System.load(pArquivo.getAbsolutePath());
				}
				pBiblioteca.setCarregada(true);
				BibliotecaNativa.logger.severe("Biblioteca " + nomeLib + " carregada!");
			}
			return true;
		} catch (final UnsatisfiedLinkError ule) {
			final String mensagem = "Biblioteca " + nomeLib + " não carregada!";
			// The full stack trace is logged only at FINE level; otherwise only the message is
			// logged.
			if (BibliotecaNativa.logger.isLoggable(Level.FINE)) {
				BibliotecaNativa.logger.log(Level.FINE, mensagem, ule);
			} else {
				BibliotecaNativa.logger.severe(mensagem);
			}
			return false;
		}
	}

	/**
	 * pDirTemp must end with a separator, as the result of criarDiretorio does, because file names
	 * are appended to it directly. Throws RuntimeException when a library has no packaged copy for
	 * the platform or when its file cannot be made to match the packaged content.
	 */
	public static boolean copiarBibliotecas(final List<Biblioteca> pBibliotecas, final boolean pIsSnapshot,
			final String pTipoEndArquivo, final String pTipoExtArquivo, final String pDirTemp) throws IOException {
		boolean ok = true;
		for (final Biblioteca i_bib : pBibliotecas) {
			boolean okFinal = false;
			// Example: end "linux-x86-64", name "libexemplo" and ext ".so" give
			// "/resources/linux-x86-64/libexemplo.so" on the classpath.
			final String recurso = "/resources/" + pTipoEndArquivo + "/" + i_bib.getNome() + pTipoExtArquivo;
			final File fSaida = new File(pDirTemp + i_bib.getNome() + pTipoExtArquivo);
			// An existing extracted file is refreshed from the packaged copy before loading by
			// name, so an outdated file in the temporary directory is not picked up through
			// java.library.path. A missing resource leaves the file as it is.
			if (fSaida.exists()) {
				final byte[] conteudo = BibliotecaNativa.lerRecurso(recurso);
				if (conteudo != null && !BibliotecaNativa.gravarArquivo(fSaida, conteudo)) {
					throw new RuntimeException("Biblioteca " + i_bib.getNome() + pTipoExtArquivo + " em " + pDirTemp
							+ " difere da versão empacotada e não pôde ser substituída");
				}
			}

			try {
				okFinal = BibliotecaNativa.carregarBiblioteca(i_bib, null);
				if (!okFinal) {
					// A false result is turned into an exception so that both kinds of failure
					// take the same extraction path in the catch block.
					throw new RuntimeException();
				}
			} catch (final Throwable t) {
				// The resource is read, written only if the file differs, and then loaded by
				// absolute path.
				final byte[] buffer = BibliotecaNativa.lerRecurso(recurso);
				if (buffer == null) {
					throw new RuntimeException("Biblioteca " + i_bib.getNome() + pTipoExtArquivo
							+ " não esta disponivel na arquitetura " + pTipoEndArquivo);
				}

				if (!BibliotecaNativa.gravarArquivo(fSaida, buffer)) {
					throw new RuntimeException("Biblioteca " + i_bib.getNome() + pTipoExtArquivo + " em " + pDirTemp
							+ " difere da versão empacotada e não pôde ser substituída");
				}
				BibliotecaNativa.logger.fine("Biblioteca " + i_bib.getNome() + " copiada! Carregando...");
				okFinal = BibliotecaNativa.carregarBiblioteca(i_bib, fSaida);

				if (okFinal) {
					BibliotecaNativa.logger.fine("Biblioteca " + i_bib.getNome() + " copiada e carregada!");
				}
			}
			// A failure does not stop the remaining libraries from being tried.
			ok &= okFinal;
		}
		return ok;
	}

	/**
	 * Returns the whole resource as bytes, or null when it is not on the classpath; the stream is
	 * closed even if reading fails.
	 */
	private static byte[] lerRecurso(final String pRecurso) throws IOException {
		final InputStream in = BibliotecaNativa.class.getResourceAsStream(pRecurso);
		if (in == null) {
			return null;
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] bloco = new byte[8192];
			int n;
			while ((n = in.read(bloco)) != -1) {
				out.write(bloco, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Returns true when the file already holds pConteudo or holds it after writing. A
	 * FileNotFoundException is printed, and the final comparison decides the result.
	 */
	private static boolean gravarArquivo(final File pArquivo, final byte[] pConteudo) throws IOException {
		if (BibliotecaNativa.conteudoIgual(pArquivo, pConteudo)) {
			return true;
		}
		try {
			final FileOutputStream fos = new FileOutputStream(pArquivo);
			try {
				fos.write(pConteudo);
			} finally {
				fos.close();
			}
		} catch (final FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		return BibliotecaNativa.conteudoIgual(pArquivo, pConteudo);
	}

	private static boolean conteudoIgual(final File pArquivo, final byte[] pConteudo) throws IOException {
		// A missing path, a directory, or a different size returns false without reading any
		// bytes.
		if (!pArquivo.isFile() || pArquivo.length() != pConteudo.length) {
			return false;
		}
		final byte[] atual = new byte[pConteudo.length];
		final InputStream in = new FileInputStream(pArquivo);
		try {
			int lidos = 0;
			// read may return fewer bytes than requested, so the loop continues until the buffer
			// is full; -1 means the file shrank after the length check.
			while (lidos < atual.length) {
				final int n = in.read(atual, lidos, atual.length - lidos);
				if (n == -1) {
					return false;
				}
				lidos += n;
			}
		} finally {
			in.close();
		}
		return Arrays.equals(atual, pConteudo);
	}

	public static String criarDiretorio(final String pProjeto, final String pVersao, final boolean pIsSnapshot,
			final String pTipoEnd) {
		// Builds TMP_DIR/bry_temp/pProjeto/pVersao/pTipoEnd/; project "app", version
		// "1.0-SNAPSHOT" and end "win-x86-64" give .../bry_temp/app/1.0-SNAPSHOT/win-x86-64/.
		// copiarBibliotecas relies on the trailing slash.
		final String dirTemp = BibliotecaNativa.TMP_DIR + "/bry_temp/" + pProjeto + "/" + pVersao + "/" + pTipoEnd
				+ "/";
		final File dir = new File(dirTemp);
		// Errors from the removal are ignored, and so is the result of mkdirs.
		if (pIsSnapshot && dir.exists()) {
			try {
				BibliotecaNativa.removerDiretorio(dir);
			} catch (final Throwable t) {
			}
		}
		dir.mkdirs();
		return dirTemp;
	}

	/**
	 * Returns null instead of propagating SecurityException, so class initialization does not fail
	 * when properties cannot be read.
	 */
	private static String obterPropriedade(final String propertyName) {
		try {
			return System.getProperty(propertyName);
		} catch (final SecurityException ex) {
			System.err.println(
					"Caught a SecurityException reading the system property '" + propertyName + "'; the SystemUtils "
							+ "property value will default to null.");
			return null;
		}
	}

	/**
	 *
	 * Returns true if the operating system name matches the specified string.
	 *
	 * @param osName
	 *            the osName prefix
	 * @return true if the operating system name starts with that specified
	 */
	private static boolean isOsName(final String osName) {
		if (BibliotecaNativa.OS_NAME == null) {
			return false;
		}
		return BibliotecaNativa.OS_NAME.startsWith(osName);
	}

	/**
	 * Appends pNovoPath to java.library.path unless that text already occurs anywhere in it, then
	 * clears the loader cache so later System.loadLibrary calls see the change. On Linux,
	 * "/usr/lib" plus "/tmp/x/" becomes "/usr/lib:/tmp/x/".
	 */
	public static void adicionarDirAoLibraryPath(final String pNovoPath)
			throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		final String java_library_path = System.getProperty("java.library.path");
		final boolean contem = java_library_path.indexOf(pNovoPath) != -1;
		if (!contem) {
			String novoJavaLibraryPath = java_library_path;
			if (!novoJavaLibraryPath.endsWith(BibliotecaNativa.PATH_SEPARATOR)) {
				novoJavaLibraryPath += BibliotecaNativa.PATH_SEPARATOR;
			}
			novoJavaLibraryPath += pNovoPath;
			System.setProperty("java.library.path", novoJavaLibraryPath);
			BibliotecaNativa.limparCacheLibraryPath();
		}
	}

	private static void limparCacheLibraryPath() throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		// On JVMs where ClassLoader has a static sys_paths field, setting it to null makes the
		// next loadLibrary parse java.library.path again. If reflective access fails, the
		// exception propagates to the caller.
		final Class<ClassLoader> loaderClass = ClassLoader.class;
		final Field sysPaths;
		try {
			sysPaths = loaderClass.getDeclaredField("sys_paths");
		} catch (final NoSuchFieldException e) {
			// JVMs newer than 14 keep no such cache
			return;
		}
		sysPaths.setAccessible(true);
		sysPaths.set(loaderClass, null);
	}

	private static void removerDiretorio(final File pDirectory) throws IOException {

		// Deletes the tree recursively, and a missing directory is a no-op. Every entry is
		// attempted even after failures, the last IOException is rethrown, and the directory
		// itself is removed only when all of its entries were removed.
		if (!pDirectory.exists()) {
			return;
		}
		File directory = pDirectory;
		if (!directory.exists()) {
			final String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!pDirectory.isDirectory()) {
			final String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		final File[] files = directory.listFiles();
		if (files == null) { // null on I/O error
			throw new IOException("Failed to list contents of " + directory);
		}

		IOException exception = null;

		for (final File file : files) {
			try {
				directory = file;
				if (file.isDirectory()) {
					BibliotecaNativa.removerDiretorio(directory);
				} else {
					if (!directory.exists()) {
						throw new FileNotFoundException("File does not exist: " + directory);
					}
					if (!directory.delete()) {
						final String message = "Unable to delete file: " + directory;
						throw new IOException(message);
					}
				}
			} catch (final IOException ioe) {
				exception = ioe;
			}
		}

		if (null != exception) {
			throw exception;
		}
		if (!pDirectory.delete()) {
			final String message = "Unable to delete directory " + pDirectory + ".";
			throw new IOException(message);
		}
	}

	/*
	 * Deletes the contents of a directory, keeping the directory itself.
	 * @param pDirectory
	 * @throws IOException
	 */
	private static void removerConteudoDiretorio(final File pDirectory) throws IOException {
		// Unlike removerDiretorio, this treats a missing directory as an error rather than a
		// no-op. Subdirectories are deleted through removerDiretorio, and the last failure is
		// rethrown after all entries have been tried.
		if (!pDirectory.exists()) {
			final String message = pDirectory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!pDirectory.isDirectory()) {
			final String message = pDirectory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		final File[] files = pDirectory.listFiles();
		if (files == null) { // null on I/O error
			throw new IOException("Failed to list contents of " + pDirectory);
		}

		IOException exception = null;
		for (final File file : files) {
			try {
				final File pFolder = file;
				if (file.isDirectory()) {
					BibliotecaNativa.removerDiretorio(pFolder);
				} else {
					if (!pFolder.exists()) {
						throw new FileNotFoundException("File does not exist: " + pFolder);
					}
					if (!pFolder.delete()) {
						final String message = "Unable to delete file: " + pFolder;
						throw new IOException(message);
					}
				}
			} catch (final IOException ioe) {
				exception = ioe;
			}
		}

		if (null != exception) {
			throw exception;
		}
	}

	/**
	 * Deletes a directory tree or a single file, throwing FileNotFoundException when the path does
	 * not exist and IOException when a deletion fails.
	 */
	private static void removerArquivoOuDiretorio(final File pFolder) throws IOException {
		if (pFolder.isDirectory()) {
			BibliotecaNativa.removerDiretorio(pFolder);
		} else {
			if (!pFolder.exists()) {
				throw new FileNotFoundException("File does not exist: " + pFolder);
			}
			if (!pFolder.delete()) {
				final String message = "Unable to delete file: " + pFolder;
				throw new IOException(message);
			}
		}
	}
}
