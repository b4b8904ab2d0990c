/*
 * Desktop entry point that puts an icon in the system tray and starts the embedded Server. main
 * sets the Windows look and feel, then builds the tray on the Swing event thread before starting
 * the server. That order matters because iniciaServico updates menu items and the icon that
 * criaEMostraOTray creates. Tray menu actions show the About text, open an Assinador in LOCAL
 * mode, or reset the tray to its stopped state and exit. Messages reach the user through
 * JOptionPane dialogs titled with the application name.
 */
package br.jus.tjap.ic;

import br.jus.tjap.ic.assinador.assinador.Assinador;
import br.jus.tjap.ic.assinador.enums.ModoAssinador;
import br.jus.tjap.ic.server.Server;
import br.jus.tjap.ic.util.Util;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class IniciaServico {

	private Server sServer;
	/**
	 * Classpath resources loaded by defineAImagemDoTray: the "on" image marks a started server and
	 * the "off" image a stopped one.
	 */
	private final String caminhoIconeIniciado = "/img/tjap_icon_tic_on.gif";
	private final String caminhoIconeParado = "/img/tjap_icon_tic_off.gif";
	private MenuItem itemIniciar;
	private MenuItem itemParar;
	private MenuItem itemSobre;
	private MenuItem itemSair;
	private MenuItem itemAssinarArquivoLocal;
	private TrayIcon trayIcon;
	private final String tituloAplicativo = "TucujurisIC";
	private final String infoAplicativo = "Tucujuris - Interpretador de Comandos v0.17";

	/**
	 * Assigned only inside the Runnable that main queues, so it stays null until the event thread
	 * runs that Runnable.
	 */
	private static IniciaServico servico;

	public static void main(String[] args) {
		try {
			// Each failure is only printed, so on platforms without this look and feel the default
			// one stays in use.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		// Turns off bold fonts in the Metal look and feel, which matters only when the Windows
		// look and feel could not be set.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// Cria e mostra a area do TrayIcon
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				servico = new IniciaServico();
				servico.criaEMostraOTray();
				servico.iniciaServico();
			}
		});
	}

	/**
	 * A ServletException is shown to the user. The menu state and icon are set to "started" only
	 * when the server starts.
	 */
	private void iniciaServico() {
		try {
			// Each call creates a new Server, so every start replaces the reference held in
			// sServer.
			sServer = new Server();
			sServer.iniciaServico();
		} catch (ServletException e) {
			e.printStackTrace();
			mostraMensagemDeErro(e.getMessage());
			return;
		}
		// trayIcon is null only when the system tray is unsupported; in that case the server still
		// runs, but there is no icon or menu to update.
		if (trayIcon == null)
			return;
		itemIniciar.setEnabled(false);
		itemParar.setEnabled(true);
		trayIcon.setImage(defineAImagemDoTray(caminhoIconeIniciado, "iniciado"));
	}

	private void paraServico() {
		// Only the menu items and the icon return to the stopped state; this method makes no call
		// on sServer.
		itemIniciar.setEnabled(true);
		itemParar.setEnabled(false);
		trayIcon.setImage(defineAImagemDoTray(caminhoIconeParado, "parado"));
	}

	private void criaEMostraOTray() {
		// Checa o suporte para o System Tray
		if (!SystemTray.isSupported()) {
			System.out.println("O Sistema Operacional não suporta este recurso");
			return;
		}
		// Cria o popup para o item do TrayIcon
		PopupMenu popup = new PopupMenu();
		// The tray starts with the "off" image, and iniciaServico switches it to the "on" image
		// once the server has started.
		trayIcon = new TrayIcon(defineAImagemDoTray(caminhoIconeParado, "parado"));
		trayIcon.setImageAutoSize(true);
		final SystemTray tray = SystemTray.getSystemTray();

		// Create a popup menu components
		itemIniciar = new MenuItem("Iniciar");
		itemParar = new MenuItem("Parar");
		itemAssinarArquivoLocal = new MenuItem("Assinar Arquivo Local");
		itemSobre = new MenuItem("Sobre");
		itemSair = new MenuItem("Sair");

		// Add components to popup menu
		popup.add(itemAssinarArquivoLocal);
		popup.addSeparator();
		popup.add(itemSobre);
		popup.addSeparator();
		popup.add(itemSair);

		trayIcon.setPopupMenu(popup);
		trayIcon.setToolTip(infoAplicativo);

		try {
			// If adding the icon fails, an error dialog is shown and the method returns before any
			// listener is attached.
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("Erro ao iniciar o aplicativo.");
			mostraMensagemDeErro(e.getMessage());
			return;
		}

		itemIniciar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				iniciaServico();
			}
		});

		itemParar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				paraServico();
			}
		});

		itemSobre.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mostraMensagemDeInformacao(infoAplicativo);
			}
		});

		itemSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Exit resets the menu state, removes the icon from the tray, then ends the JVM
				// with status 0.
				paraServico();
				tray.remove(trayIcon);
				System.exit(0);
			}
		});

		itemAssinarArquivoLocal.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click builds a new Assinador in LOCAL mode and calls inicializa on it.
				new Assinador(ModoAssinador.LOCAL).inicializa();
			}
		});
	}

	protected Image defineAImagemDoTray(String path, String description) {
		Image image = null;
		try {
			// The path is looked up on the classpath; the description argument is not used, and a
			// read IOException is printed and null is returned.
			image = ImageIO.read(getClass().getResourceAsStream(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	private void mostraMensagem(String mensagem) {
		// Both overloads pass the text through Util.converteStringParaUTF8 before display, and the
		// null parent means the dialog is attached to no window.
		mensagem = Util.converteStringParaUTF8(mensagem);
		JOptionPane.showMessageDialog(null, mensagem);
	}

	private void mostraMensagem(String titulo, String mensagem, int tipoMensagem) {
		mensagem = Util.converteStringParaUTF8(mensagem);
		JOptionPane.showMessageDialog(null, mensagem, titulo, tipoMensagem);
	}
	
	private void mostraMensagemDeInformacao(String mensagem){
		// These wrappers fix the title to tituloAplicativo and pick the JOptionPane message type
		// that sets the dialog's icon.
		mostraMensagem(tituloAplicativo, mensagem, JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void mostraMensagemDeErro(String mensagem){
		mostraMensagem(tituloAplicativo, mensagem, JOptionPane.ERROR_MESSAGE);
	}
	
	private void mostraMensagemDeAviso(String mensagem){
		mostraMensagem(tituloAplicativo, mensagem, JOptionPane.WARNING_MESSAGE);
	}
}
