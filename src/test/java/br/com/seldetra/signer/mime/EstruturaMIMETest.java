/*
 * Checks that EstruturaMIME builds a CRLF-terminated MIME header, with Content-Type and
 * Content-Disposition, from a file name, and that parse reads it back into an equal object. It
 * also checks a header with only the disposition line, and that a name without an extension gets
 * the application/octet-stream type whether given as a string or as a File.
 */
package br.com.seldetra.signer.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cabeçalho MIME montado a partir do nome do arquivo e lido de volta.
 */
class EstruturaMIMETest {

	@Test
	void montaELeCabecalho() throws Exception {
		EstruturaMIME estrutura = new EstruturaMIME("contrato.xml");
		assertEquals("Content-Type: application/xml\r\nContent-Disposition: attachment;filename=\"contrato.xml\"\r\n", estrutura.toString());
		assertEquals(estrutura, EstruturaMIME.parse(estrutura.toString()));
		assertEquals("contrato.xml", EstruturaMIME.parse(estrutura.toString()).getNomeArquivo());

		String soNome = "Content-Disposition: attachment;filename=\"a.txt\"\r\n";
		// A header without a Content-Type line must round-trip unchanged, so toString cannot add a
		// type line that parse did not read.
		assertEquals(soNome, EstruturaMIME.parse(soNome).toString());

		// a palavra filename no próprio nome do arquivo não o corta
		assertEquals("filename.txt", EstruturaMIME.parse(new EstruturaMIME("filename.txt").toString()).getNomeArquivo());
	}

	@Test
	void nomeSemExtensaoTemTipoPadrao(@TempDir Path dir) throws Exception {
		assertEquals("application/octet-stream", new EstruturaMIME("LEIAME").getTipoMIME());
		assertEquals("application/octet-stream", new EstruturaMIME(Files.createFile(dir.resolve("LEIAME")).toFile()).getTipoMIME());
	}
}
