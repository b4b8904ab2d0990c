package br.jus.tjap.ic;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Conduz as janelas dos programas dentro do teste, como o usuário faria: acha a janela e o
 * componente e clica (precisa de uma tela, por exemplo Xvfb).
 */
public final class Telas {

	private static final long ESPERA_MS = 30000;

	private Telas() {
	}

	public static <T> T naEdt(Callable<T> acao) throws Exception {
		AtomicReference<T> resultado = new AtomicReference<T>();
		AtomicReference<Exception> erro = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado.set(acao.call());
			} catch (Exception e) {
				erro.set(e);
			}
		});
		if (erro.get() != null) {
			throw erro.get();
		}
		return resultado.get();
	}

	public static void espera(String oQue, BooleanSupplier condicao) throws Exception {
		long fim = System.currentTimeMillis() + ESPERA_MS;
		while (!naEdt(condicao::getAsBoolean)) {
			if (System.currentTimeMillis() > fim) {
				fail("Esperava: " + oQue);
			}
			Thread.sleep(50);
		}
	}

	/** A janela visível que atende ao critério, esperando que apareça. */
	public static Window janela(String descricao, Predicate<Window> criterio) throws Exception {
		AtomicReference<Window> achada = new AtomicReference<Window>();
		espera("janela " + descricao, () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && criterio.test(w)) {
					achada.set(w);
					return true;
				}
			}
			return false;
		});
		return achada.get();
	}

	/** Janela visível que contém um botão com este texto. */
	public static Window janelaComBotao(String texto) throws Exception {
		return janela("com o botão " + texto, w -> componente(w, AbstractButton.class, b -> texto.equals(b.getText())) != null);
	}

	public static <T extends Component> T componente(Container raiz, Class<T> tipo, Predicate<T> criterio) {
		for (Component c : raiz.getComponents()) {
			if (tipo.isInstance(c) && criterio.test(tipo.cast(c))) {
				return tipo.cast(c);
			}
			if (c instanceof Container) {
				T achado = componente((Container) c, tipo, criterio);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	public static AbstractButton botao(Container raiz, String texto) {
		AbstractButton botao = componente(raiz, AbstractButton.class, b -> texto.equals(b.getText()));
		if (botao == null) {
			fail("Botão " + texto + " não encontrado");
		}
		return botao;
	}

	public static void clica(Container raiz, String textoDoBotao) throws Exception {
		AbstractButton botao = botao(raiz, textoDoBotao);
		SwingUtilities.invokeLater(botao::doClick);
	}

	/** Espera a caixa de mensagem (JOptionPane) com este texto, fecha-a e devolve o título. */
	public static String fechaMensagem(String mensagem) throws Exception {
		JDialog dialogo = (JDialog) janela("com a mensagem " + mensagem, w -> w instanceof JDialog
				&& componente((JDialog) w, JOptionPane.class, p -> mensagem.equals(String.valueOf(p.getMessage()))) != null);
		clica(dialogo, "OK");
		espera("fechar a mensagem", () -> !dialogo.isShowing());
		return dialogo.getTitle();
	}

	/**
	 * Pasta relativa ao diretório atual, onde ficam no Linux os caminhos "c:\..." e "d:\..." do
	 * programa. No fim, apaga só o que o teste criou.
	 */
	public static final class PastaRelativa implements AutoCloseable {
		public final File pasta;
		private final File criada;
		private final Set<File> antes;

		public PastaRelativa(String caminho) {
			pasta = new File(caminho);
			File primeiraNova = null;
			for (File f = pasta; f != null && !f.exists(); f = f.getParentFile()) {
				primeiraNova = f;
			}
			criada = primeiraNova;
			pasta.mkdirs();
			antes = new HashSet<File>(Arrays.asList(pasta.listFiles()));
		}

		public List<File> novos() {
			List<File> novos = new ArrayList<File>(Arrays.asList(pasta.listFiles()));
			novos.removeAll(antes);
			return novos;
		}

		@Override
		public void close() {
			for (File f : novos()) {
				f.delete();
			}
			for (File f = pasta; criada != null && f != null; f = f.getParentFile()) {
				f.delete();
				if (f.equals(criada)) {
					break;
				}
			}
		}
	}
}
