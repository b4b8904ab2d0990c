package br.jus.tjap.ic.util;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JLabel;

/**
 * Rótulo que funciona como link: mostra o texto com o cursor de mão e a dica informada, e um
 * clique abre o endereço no navegador padrão.
 * 
 *
 */
public class HyperlinkLabel extends JLabel {

	private static final long serialVersionUID = -3170524586391472391L;

	private final URL url;

	public HyperlinkLabel(String texto, String dica, URL url) {
		super(texto);
		this.url = url;
		setToolTipText(dica);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				abreNoNavegador();
			}
		});
	}

	/**
	 * Sem navegador disponível, o erro é apenas impresso.
	 */
	private void abreNoNavegador() {
		try {
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
