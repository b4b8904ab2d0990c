/*
 * Tests the document-scanning window and the Teste program with a scanner whose pages are PNG
 * files in the folder named by the scanner.dir property. criaPaginas draws numbered white pages
 * into that folder, and scaneia(1) followed by scaneia(2) shows each click adding one page. The
 * helpers read thumbnail and preview sizes on the event thread, so the assertions see settled
 * Swing state. The long test goes through scanning, rotating, cropping, zooming, deleting and
 * sending, and the sent PDF is looked for among c.novos(). The window and the property are cleared
 * after every test.
 */
package br.jus.tjap.ic.scan;

import static br.jus.tjap.ic.Telas.clica;
import static br.jus.tjap.ic.Telas.componente;
import static br.jus.tjap.ic.Telas.espera;
import static br.jus.tjap.ic.Telas.naEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.tjap.ic.Telas;
import br.jus.tjap.ic.Telas.PastaRelativa;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Janela de scanear documentos e o programa Teste, com as páginas do scanner (stand-in) tiradas
 * de uma pasta de imagens.
 */
class JanelaPrincipalTest {

	@TempDir
	Path paginas;

	private PastaRelativa c;
	private JFrame janela;

	@BeforeEach
	void prepara() throws Exception {
		// Set before any window or Scan object exists in the test.
		System.setProperty("scanner.dir", paginas.toString());
		c = new PastaRelativa("c:");
	}

	@AfterEach
	void encerra() throws Exception {
		// janela stays null in tests that never open the window, such as the direct Scan and Teste
		// tests.
		if (janela != null) {
			naEdt(() -> {
				janela.dispose();
				return null;
			});
		}
		c.close();
		System.clearProperty("scanner.dir");
	}

	private void criaPaginas(int quantas) throws Exception {
		for (int i = 1; i <= quantas; i++) {
			// 210 x 297 keeps the A4 proportions; at 200 dpi the scanner still yields 1654 x 2339,
			// as scanObtemA4NaResolucaoPedida checks.
			BufferedImage folha = new BufferedImage(210, 297, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = folha.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 210, 297);
			g.setColor(Color.BLACK);
			g.drawString("Página " + i, 20, 40);
			g.dispose();
			ImageIO.write(folha, "png", paginas.resolve("pagina" + i + ".png").toFile());
		}
	}

	private void abreJanela() throws Exception {
		JanelaPrincipal.main(new String[0]);
		// The frame is found by its title after main returns, rather than being taken from main.
		Window w = Telas.janela("de scanear", j -> j instanceof JFrame && "TucujurisIC - Scanear documentos".equals(((JFrame) j).getTitle()));
		janela = (JFrame) w;
	}

	@SuppressWarnings("unchecked")
	private JList<Icon> lista() {
		return componente(janela, JList.class, l -> true);
	}

	private JLabel visualizacao() {
		// The preview is told apart from other JLabels in the frame by its class's simple name.
		return componente(janela, JLabel.class, l -> l.getClass().getSimpleName().equals("JLabelCustom"));
	}

	/**
	 * Returns {width, height} of the i-th icon in the list model, read on the event thread.
	 */
	private int[] miniatura(int i) throws Exception {
		return naEdt(() -> {
			Icon icone = lista().getModel().getElementAt(i);
			return new int[] { icone.getIconWidth(), icone.getIconHeight() };
		});
	}

	private int[] previa() throws Exception {
		return naEdt(() -> new int[] { visualizacao().getIcon().getIconWidth(), visualizacao().getIcon().getIconHeight() });
	}

	/**
	 * A scan counts as done only when the list has the expected count and the Scanear button is
	 * enabled again; the count alone is not the end condition.
	 */
	private void scaneia(int paginasEsperadas) throws Exception {
		clica(janela, "Scanear");
		espera(paginasEsperadas + " páginas", () -> lista().getModel().getSize() == paginasEsperadas
				&& Telas.botao(janela, "Scanear").isEnabled());
	}

	private void mouse(Component alvo, int id, int x, int y) {
		// The event carries BUTTON1 held and a click count of 1, and is dispatched straight to the
		// component instead of going through the screen.
		alvo.dispatchEvent(new MouseEvent(alvo, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void scaneiaDuasPaginasGiraCortaAmpliaApagaEEnviaOPdf() throws Exception {
		criaPaginas(2);
		abreJanela();
		scaneia(1);
		scaneia(2);
		// 200 dpi: A4 em 1654 x 2339, miniatura com 100 de largura
		assertEquals(100, miniatura(1)[0]);
		assertEquals(141, miniatura(1)[1]);

		clica(janela, "Girar");
		// Once rotated, the page is 2339 x 1654, so the 100-wide thumbnail is about 70.7 high,
		// expected as 71.
		espera("página girada", () -> lista().getModel().getElementAt(1).getIconHeight() == 71);

		// retângulo de corte arrastado na prévia (622 x 874) sobre a página girada (2339 x 1654)
		naEdt(() -> {
			JLabel v = visualizacao();
			mouse(v, MouseEvent.MOUSE_PRESSED, 100, 100);
			mouse(v, MouseEvent.MOUSE_DRAGGED, 300, 300);
			mouse(v, MouseEvent.MOUSE_RELEASED, 300, 300);
			// Painting once onto a throwaway 1 x 1 image runs the label's paint code with the
			// finished drag before Cortar is pressed.
			v.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
			return null;
		});
		clica(janela, "Cortar");
		// The 200 x 200 drag scales by 2339/622 and 1654/874 to about 752 x 379 page pixels, twice
		// as wide as high, hence a thumbnail 50 high.
		espera("página cortada", () -> lista().getModel().getElementAt(1).getIconHeight() == 50);

		naEdt(() -> {
			lista().setSelectedIndex(0);
			return null;
		});
		// Page 0 was neither rotated nor cropped, so its preview is still 622 wide.
		assertEquals(622, previa()[0]);
		clica(janela, "Ampliar");
		// Ampliar scales the preview by 1.5 here: 622 becomes 933 and 874 becomes 1311, and
		// Reduzir brings the width back to 622.
		espera("prévia ampliada", () -> visualizacao().getIcon().getIconWidth() == 933);
		assertEquals(1311, previa()[1]);
		clica(janela, "Reduzir");
		espera("prévia reduzida", () -> visualizacao().getIcon().getIconWidth() == 622);

		// DEL na última página
		naEdt(() -> {
			JList<Icon> l = lista();
			l.setSelectedIndex(1);
			// The key press goes to the list itself with page 1 selected; afterwards one page is
			// left, selection moves to index 0, and its preview is 874 high.
			l.dispatchEvent(new KeyEvent(l, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals(1, naEdt(() -> lista().getModel().getSize()));
		assertEquals(0, naEdt(() -> lista().getSelectedIndex()));
		assertEquals(874, previa()[1]);

		clica(janela, "Enviar");
		// The name must be tjap-scan- followed by digits and .pdf.
		espera("o PDF em c:", () -> c.novos().stream().anyMatch(f -> f.getName().matches("tjap-scan-\\d+\\.pdf")));
		File pdf = c.novos().stream().filter(f -> f.getName().endsWith(".pdf")).findFirst().get();
		// The file can appear before it is fully written, so a read failure counts as not ready,
		// and the wait goes on until the PDF opens with one page.
		espera("o PDF completo", () -> {
			try {
				return new PdfReader(pdf.getPath()).getNumberOfPages() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void cortaComRetanguloQuePassaDaBordaDaPrevia() throws Exception {
		criaPaginas(1);
		abreJanela();
		scaneia(1);
		// retângulo arrastado de (100, 600) até além do canto da prévia (622 x 874)
		naEdt(() -> {
			JLabel v = visualizacao();
			mouse(v, MouseEvent.MOUSE_PRESSED, 100, 600);
			// The drag ends beyond the 622 x 874 preview; clipped to it, the rectangle is 522 x
			// 274, which scales onto the 1654 x 2339 page, and 734 x 100 / 1389 is about 52.8.
			mouse(v, MouseEvent.MOUSE_DRAGGED, 800, 1000);
			mouse(v, MouseEvent.MOUSE_RELEASED, 800, 1000);
			v.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
			return null;
		});
		clica(janela, "Cortar");
		// corta a parte dentro da página, 1389 x 734 (A4 a 200 dpi): miniatura 100 x 53
		assertEquals(53, miniatura(0)[1]);
	}

	@Test
	void scanObtemA4NaResolucaoPedida() throws Exception {
		criaPaginas(1);
		// 200 dpi: A4 em 1654 x 2339
		BufferedImage pagina = new Scan().scan(200);
		assertEquals(1654, pagina.getWidth());
		assertEquals(2339, pagina.getHeight());
	}

	@Test
	void scanSemPaginaMostraErroEDeixaOsControlesDeImagemDesabilitados() throws Exception {
		abreJanela();
		// No page image exists, so the scan fails; after the message is closed the list must be
		// empty, with only Scanear enabled.
		clica(janela, "Scanear");
		assertEquals("Erro", Telas.fechaMensagem("Não foi possível obter a imagem do Scanner."));
		assertEquals(0, naEdt(() -> lista().getModel().getSize()));
		assertTrue(naEdt(() -> Telas.botao(janela, "Scanear").isEnabled()));
		assertFalse(naEdt(() -> Telas.botao(janela, "Girar").isEnabled()));
		assertFalse(naEdt(() -> Telas.botao(janela, "Ampliar").isEnabled()));
	}

	@Test
	void testeScaneiaUmaPaginaEmPdfEJpg() throws Exception {
		criaPaginas(1);
		// The files are checked right after Teste.main returns, with no wait, so both the JPG and
		// the PDF must exist by then.
		Teste.main(new String[0]);
		List<File> novos = c.novos();
		assertEquals(2, novos.size());
		File jpg = novos.stream().filter(f -> f.getName().endsWith(".jpg")).findFirst().get();
		// 200 dpi: A4 em 1654 x 2339
		assertEquals(1654, ImageIO.read(jpg).getWidth());
		File pdf = novos.stream().filter(f -> f.getName().endsWith(".pdf")).findFirst().get();
		assertEquals(1, new PdfReader(pdf.getPath()).getNumberOfPages());
	}
}
