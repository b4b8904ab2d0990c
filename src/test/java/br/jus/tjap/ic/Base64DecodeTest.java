/*
 * Drives the Base64Decode window as a user would. It pastes MIME-encoded text of 300 bytes (values
 * 0 to 255, then 0 to 43) into the text area, clicks Converter and waits for the decoded file in
 * the d:/teste folder.
 */
package br.jus.tjap.ic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import br.jus.tjap.ic.Telas.PastaRelativa;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class Base64DecodeTest {

	@Test
	void converteOTextoColadoNoArquivoDeDestino() throws Exception {
		byte[] conteudo = new byte[300];
		for (int i = 0; i < conteudo.length; i++) {
			conteudo[i] = (byte) i;
		}
		// texto colado com quebras de linha, como vem de um e-mail
		String colado = Base64.getMimeEncoder().encodeToString(conteudo);
		// The program writes to a d:/ path, which on Linux becomes a relative folder;
		// PastaRelativa creates it and on close deletes only what the test added.
		try (PastaRelativa d = new PastaRelativa("d:/teste")) {
			Base64Decode.main(new String[0]);
			Window janela = Telas.janelaComBotao("Converter");
			try {
				Telas.naEdt(() -> {
					Telas.componente(janela, JTextArea.class, t -> true).setText(colado);
					return null;
				});
				Telas.clica(janela, "Converter");
				File destino = new File(d.pasta, "arquivo_destino.png");
				// The conversion runs after the click returns, so the test waits until the file
				// reaches 300 bytes before comparing contents.
				Telas.espera("o arquivo decodificado", () -> destino.length() == conteudo.length);
				assertArrayEquals(conteudo, Files.readAllBytes(destino.toPath()));
			} finally {
				// dispose runs in finally so a failed assertion does not leave the window open for
				// later tests.
				janela.dispose();
			}
		}
	}
}
