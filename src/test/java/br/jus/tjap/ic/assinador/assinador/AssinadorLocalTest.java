/*
 * Drives the LOCAL signing mode through its real Swing windows and checks the result. It goes
 * through the Selecionar button, the file chooser and the certificate window, then checks either
 * the PDF written next to the chosen one or the error window shown instead. prepara gives every
 * test a fresh temporary repository holding one certificate valid for 365 days, plus a one-page
 * contract. escolheOArquivo brings each test up to the certificate window, and
 * mensagemComTentarNovamente reads and closes the error window that two of the tests expect.
 */
package br.jus.tjap.ic.assinador.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.jus.tjap.ic.Pdfs;
import br.jus.tjap.ic.RepositorioDeTeste;
import br.jus.tjap.ic.Telas;
import br.jus.tjap.ic.assinador.enums.ModoAssinador;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

/**
 * "Assinar Arquivo Local" do menu da bandeja: o arquivo é escolhido na janela de arquivos e
 * assinado ao lado, como &lt;nome&gt;-assinado.pdf.
 */
class AssinadorLocalTest {

	@TempDir
	Path pasta;

	private RepositorioDeTeste repositorio;
	private X509Certificate joao;
	private Path contrato;

	@BeforeEach
	void prepara() throws Exception {
		// The repository lives in a subfolder of the JUnit temporary folder, so the certificate
		// files it writes go away with it; one test deletes MY/joao.p12 from here.
		repositorio = new RepositorioDeTeste(pasta.resolve("repositorio"));
		joao = repositorio.usuario("joao", "JOAO SOUZA", Pki.dias(365), null);
		contrato = Files.write(pasta.resolve("contrato.pdf"), Pdfs.novo("Contrato"));
	}

	@AfterEach
	void restauraORepositorio() {
		// Runs after every test, passed or failed, paired with the repository created in prepara.
		RepositorioDeTeste.restaura();
	}

	/** Do menu até a janela de certificado, com o PDF escolhido. */
	private Frame escolheOArquivo() throws Exception {
		// invokeLater starts the signer on the event thread and returns at once, so the test
		// thread is free to wait for and drive the windows that follow.
		SwingUtilities.invokeLater(() -> new Assinador(ModoAssinador.LOCAL).inicializa());
		Telas.clica(Telas.janelaComBotao("Selecionar"), "Selecionar");
		// The chooser dialog is recognised by containing a JFileChooser, not by its title.
		Window seletor = Telas.janela("de arquivos", w -> w instanceof JDialog && Telas.componente((JDialog) w, JFileChooser.class, c -> true) != null);
		// Selecting and approving happen on the event thread; approveSelection accepts the file as
		// if the approve button had been pressed.
		Telas.naEdt(() -> {
			JFileChooser arquivos = Telas.componente((JDialog) seletor, JFileChooser.class, c -> true);
			arquivos.setSelectedFile(contrato.toFile());
			arquivos.approveSelection();
			return null;
		});
		return (Frame) Telas.janelaComBotao("Confirmar");
	}

	@Test
	void assinaOArquivoEscolhidoAoLadoDele() throws Exception {
		Telas.clica(escolheOArquivo(), "Confirmar");
		assertEquals("Arquivo assinado", Telas.fechaMensagem("Arquivo assinado com sucesso"));
		assertEquals(1, Pdfs.assinaturasValidas(Files.readAllBytes(pasta.resolve("contrato-assinado.pdf")), joao));
	}

	@Test
	void certificadoQueSumiuDoRepositorioMostraErroComTentarNovamente() throws Exception {
		Frame janela = escolheOArquivo();
		// The p12 file is deleted only after the certificate window has listed it, so the failure
		// surfaces when signing, not when the list is built.
		Files.delete(pasta.resolve("repositorio").resolve("MY").resolve("joao.p12"));
		Telas.clica(janela, "Confirmar");
		assertEquals("Erro ao assinar o arquivo. Tente novamente", mensagemComTentarNovamente());
	}

	@Test
	void certificadoVencidoNaoAssina() throws Exception {
		// Expired one second before the test runs, so it still appears in the list but cannot be
		// used to sign.
		repositorio.usuario("velho", "CICLANO VENCIDO", new Date(System.currentTimeMillis() - 1000), null);
		Frame janela = escolheOArquivo();
		Telas.naEdt(() -> {
			// Items read as the name followed by the alias in parentheses, the same two values
			// given to usuario.
			Telas.componente(janela, Choice.class, c -> true).select("CICLANO VENCIDO(velho)");
			return null;
		});
		Telas.clica(janela, "Confirmar");
		assertEquals("Seu certificado digital está vencido. Por favor, utilize um certificado válido.", mensagemComTentarNovamente());
		// The refused certificate must leave no output file behind.
		assertFalse(Files.exists(pasta.resolve("contrato-assinado.pdf")));
	}

	/** O texto da janela de erro, que é fechada. */
	private static String mensagemComTentarNovamente() throws Exception {
		Window erro = Telas.janelaComBotao("Tentar Novamente");
		return Telas.naEdt(() -> {
			// The window is disposed before its label is read; dispose releases the native
			// resources but keeps the component tree, so getText still returns the message.
			erro.dispose();
			return Telas.componente((Frame) erro, JLabel.class, l -> true).getText();
		});
	}
}
