/*
 * Tests the file-backed cache through a small subclass that keeps each string value in its own
 * .txt file. The tests drive the cache as a Map and reopen the same folder to check that entries
 * persist. They also check that size matches the key set when two keys share one file name, and
 * that a path to a regular file is rejected.
 */
package br.com.seldetra.comuns.cache.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheTest {

	/** Cache de textos, um arquivo .txt por chave. */
	static class CacheDeTextos extends CacheEmArquivoAbstract<String, String> {

		CacheDeTextos(String diretorio) throws ExcecaoCache {
			super(diretorio, f -> f.getName().endsWith(".txt"));
		}

		private File arquivo(String nome) {
			return new File(diretorioCache, nome + ".txt");
		}

		@Override
		protected void escreverArquivo(String nome, String valor) {
			salvarArquivo(arquivo(nome), new ByteArrayInputStream(valor.getBytes(StandardCharsets.UTF_8)), null);
		}

		@Override
		protected String lerArquivo(String nome) {
			try {
				return new String(Files.readAllBytes(arquivo(nome).toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void popularCache() {
			for (File f : getArquivos()) {
				String nome = f.getName().replace(".txt", "");
				// Keys rebuilt from the folder are bare file names, so ACRAIZ and not ac-raiz.
				// This is why the reopened cache below is queried with ACRAIZ.
				mapaDeArquivos.put(nome, nome);
			}
		}

		@Override
		protected String removerArquivo(String nome) {
			String valor = lerArquivo(nome);
			// The value is read before the file is deleted, because remove must return the old
			// value; the test expects dois.
			arquivo(nome).delete();
			return valor;
		}
	}

	/** Comportamento de Map da estratégia. */
	private static void usarComoMapa(EstrategiaDeCacheAbstract<String, String> cache) {
		assertNull(cache.put("ac-raiz", "um"));
		cache.put("ac2", "dois");
		assertEquals("um", cache.put("ac-raiz", "UM"));
		assertEquals("UM", cache.get("ac-raiz"));
		assertTrue(cache.containsKey("ac2") && cache.containsValue("dois"));
		assertEquals(2, cache.size());
		assertEquals(Map.of("ac-raiz", "UM", "ac2", "dois").entrySet(), cache.entrySet());
		assertEquals("dois", cache.remove("ac2"));
		assertNull(cache.get("ac2"));
		assertEquals(1, cache.values().size());
	}

	@Test
	void guardaObjetosEmArquivosQueSobrevivemAoCache(@TempDir File dir) throws Exception {
		File pasta = new File(dir, "lcr/cache");
		CacheDeTextos cache = new CacheDeTextos(pasta.getPath());
		usarComoMapa(cache);
		// The key ac-raiz is stored as ACRAIZ.txt, and the removed ac2 leaves no file behind.
		assertTrue(new File(pasta, "ACRAIZ.txt").isFile());
		assertFalse(new File(pasta, "AC2.txt").exists());

		CacheDeTextos reaberto = new CacheDeTextos(pasta.getPath());
		assertEquals("UM", reaberto.get("ACRAIZ"));
		reaberto.clear();
		assertTrue(reaberto.isEmpty());
		// clear must delete the files as well, leaving the folder empty.
		assertEquals(0, pasta.list().length);
	}

	@Test
	void tamanhoConfereComAsChavesQuandoDuasDividemOArquivo(@TempDir File dir) throws Exception {
		CacheDeTextos cache = new CacheDeTextos(dir.getPath());
		// "ac-raiz" e "ACRAIZ" dão o mesmo nome de arquivo, ACRAIZ.txt
		cache.put("ac-raiz", "um");
		cache.put("ACRAIZ", "dois");
		// Both keys must stay in the key set even though they share ACRAIZ.txt. size must count
		// keys, giving 2 and not the single file.
		assertEquals(2, cache.keySet().size());
		assertEquals(cache.keySet().size(), cache.size());
	}

	@Test
	void recusaDiretorioQueEArquivo(@TempDir File dir) throws Exception {
		File arquivo = new File(dir, "cache");
		assertTrue(arquivo.createNewFile());
		// A path that already exists as a regular file cannot serve as the cache folder, so the
		// constructor must throw.
		assertThrows(ExcecaoCache.class, () -> new CacheDeTextos(arquivo.getPath()));
	}
}
