/*
 * Checks two things about native library loading. A library shipped as a test resource must be
 * copied to a versioned folder under the temporary directory and loaded into the process. A
 * library absent for the current architecture must fail with a message naming that architecture.
 */
package br.com.seldetra.comuns.bibliotecaNativa;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class BibliotecaNativaTest {

	@Test
	void carregaBibliotecaEmpacotadaComoRecurso() throws Exception {
		// o recurso de teste (/resources/linux-x86-64/libcomunsteste.so) é uma biblioteca de sistema x86-64 copiada
		assumeTrue(System.getProperty("os.name").startsWith("Linux") && "amd64".equals(System.getProperty("os.arch")));
		BibliotecaNativa.carregarBibliotecas("comuns-teste", "1.0-SNAPSHOT", null, "libcomunsteste");

		String copia = new File(System.getProperty("java.io.tmpdir"),
				"bry_temp/comuns-teste/1.0-SNAPSHOT/linux-x86-64/libcomunsteste.so").getCanonicalPath();
		// On Linux, each mapped file ends its line in /proc/self/maps. A match on the canonical
		// copy path therefore proves that the copy itself was loaded.
		assertTrue(Files.readAllLines(Paths.get("/proc/self/maps")).stream().anyMatch(l -> l.endsWith(copia)),
				"biblioteca copiada não está mapeada no processo");

		RuntimeException erro = assertThrows(RuntimeException.class,
				() -> BibliotecaNativa.carregarBibliotecas("comuns-teste", "1.0", null, "libinexistente"));
		assertTrue(erro.getMessage().contains("não esta disponivel na arquitetura linux-x86-64"), erro.getMessage());
	}
}
