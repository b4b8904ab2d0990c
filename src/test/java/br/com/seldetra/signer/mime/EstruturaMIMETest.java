package br.com.seldetra.signer.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
		assertEquals(soNome, EstruturaMIME.parse(soNome).toString());
	}
}
