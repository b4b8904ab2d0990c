/*
 * Exercises UteisIO helpers that buffer a stream in memory or in a temporary file, make any stream
 * rewindable with reset, wrap a stream as a data source that can be read again, and name temporary
 * files. The shared 300 KB random payload is big enough to take the file-backed path, while a
 * three-byte payload stays in memory. Every read check goes through a helper that reads the full
 * content, rewinds and reads it again. Cleanup is checked by asserting that the backing file is
 * gone after the owning stream is closed.
 */
package br.com.seldetra.comuns.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class UteisIOTest {

	/** Acima do limite padrão de 100 KB mantido em memória. */
	private static final byte[] GRANDE = new byte[300 * 1024];

	static {
		// The fixed seed 7 gives the same payload on every run, so a failure reproduces with the
		// same bytes.
		new Random(7).nextBytes(GRANDE);
	}

	/**
	 * The second comparison only passes if reset returns to the very first byte after the stream
	 * was read to its end.
	 */
	private static void lerDuasVezes(InputStream in, byte[] esperado) throws Exception {
		assertArrayEquals(esperado, IOUtils.toByteArray(in));
		in.reset();
		assertArrayEquals(esperado, IOUtils.toByteArray(in));
	}

	@Test
	void derramaFluxoGrandeEmArquivoTemporarioERele() throws Exception {
		FileHandlerOutputStream grande = UteisIO.getFileHandlerOutputStream(new ByteArrayInputStream(GRANDE));
		File arquivo = grande.getFile();
		assertFalse(grande.isInMemory());
		// The spilled file must hold all 307200 bytes (300 * 1024), not just the part beyond the
		// memory limit.
		assertTrue(arquivo.isFile() && arquivo.length() == GRANDE.length);
		InputStream in = grande.getInputStream();
		lerDuasVezes(in, GRANDE);
		in.close();
		// closeQuietly is what removes the backing temporary file, as the next assertion checks.
		grande.closeQuietly();
		assertFalse(arquivo.exists());

		FileHandlerOutputStream pequeno = UteisIO.getFileHandlerOutputStream("assinatura-", "abc".getBytes());
		assertTrue(pequeno.isInMemory());
		// In memory, getFile still returns a File, but nothing is written to it.
		assertFalse(pequeno.getFile().exists());
		lerDuasVezes(pequeno.getInputStream(), "abc".getBytes());
	}

	@Test
	void tornaFluxosReinicializaveis() throws Exception {
		// SequenceInputStream has no mark support, so the helper cannot rely on mark/reset and
		// must return a ResetFileInputStream.
		InputStream semMarca = new SequenceInputStream(new ByteArrayInputStream(GRANDE), new ByteArrayInputStream(new byte[0]));
		InputStream reinicializavel = UteisIO.getInputStreamReinicializavel(semMarca);
		assertTrue(reinicializavel instanceof ResetFileInputStream);
		lerDuasVezes(reinicializavel, GRANDE);

		File arquivo = UteisIO.getArquivoTemporario("io-", ".bin");
		Files.write(arquivo.toPath(), GRANDE);
		InputStream doArquivo = UteisIO.getInputStreamReinicializavel(new FileInputStream(arquivo));
		// Reading one byte and then calling reset checks a rewind from the middle of the stream,
		// not only from its end.
		assertEquals(GRANDE[0], (byte) doArquivo.read());
		doArquivo.reset();
		lerDuasVezes(doArquivo, GRANDE);
		doArquivo.close();
		assertFalse(UteisIO.isAberto(doArquivo));

		TempFileInputStream temporario = new TempFileInputStream(arquivo);
		lerDuasVezes(temporario, GRANDE);
		temporario.close();
		// Closing a TempFileInputStream deletes the file it reads from.
		assertFalse(arquivo.exists());
	}

	@Test
	void fonteDeDadosEntregaOConteudoCompletoACadaLeitura() throws Exception {
		// um DataSource pode ser lido mais de uma vez (ex.: para escolher a codificação e depois escrever)
		InputStreamDataSource fonte = new InputStreamDataSource(new ByteArrayInputStream(GRANDE));
		assertArrayEquals(GRANDE, IOUtils.toByteArray(fonte.getInputStream()));
		assertArrayEquals(GRANDE, IOUtils.toByteArray(fonte.getInputStream()));
	}

	@Test
	void nomeiaArquivosTemporarios() throws Exception {
		File diretorio = new File(UteisIO.getDiretorioTemporario());
		File relatorio = UteisIO.getArquivoTemporario("relatorio-", ".pdf");
		// A null prefix and a blank suffix both fall back to the defaults that the regex on the
		// next lines expects.
		File padrao = UteisIO.getArquivoTemporario(null, " ");
		assertTrue(diretorio.isDirectory());
		assertEquals(diretorio, relatorio.getParentFile());
		assertTrue(relatorio.getName().matches("relatorio-\\d+\\.pdf"), relatorio.getName());
		assertTrue(padrao.getName().matches("bry-\\d+\\.tmp"), padrao.getName());
		// Two calls with default names must give different names, so files do not collide.
		assertNotEquals(padrao.getName(), UteisIO.getArquivoTemporario(null, null).getName());
		// getArquivoTemporario only picks a name in the temporary directory; it does not create
		// the file.
		assertFalse(relatorio.exists());
	}
}
