package br.jus.tjap.ic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * O ícone da bandeja e o seu menu. Precisa de uma bandeja do sistema na tela: sem uma, o teste
 * abre o trayer do Debian, se instalado, e do contrário é pulado. O servidor REST (porta fixa
 * 8989) não é iniciado aqui (só tentado com a porta já ocupada): ele tem os seus próprios testes.
 */
class IniciaServicoTest {

	private static final String SOBRE = "Tucujuris - Interpretador de Comandos v0.17";

	@TempDir
	Path pasta;

	private Process trayer;

	@BeforeEach
	void bandeja() throws Exception {
		if (!SystemTray.isSupported()) {
			try {
				trayer = new ProcessBuilder("trayer", "--edge", "top", "--align", "right").redirectErrorStream(true)
						.redirectOutput(Redirect.DISCARD).start();
			} catch (IOException semTrayer) {
				assumeTrue(false, "sem bandeja do sistema e sem o trayer");
			}
			for (int i = 0; i < 100 && !SystemTray.isSupported(); i++) {
				Thread.sleep(50);
			}
		}
		assumeTrue(SystemTray.isSupported(), "sem bandeja do sistema");
		new RepositorioDeTeste(pasta);
	}

	@AfterEach
	void fecha() {
		if (trayer != null) {
			trayer.destroy();
		}
		RepositorioDeTeste.restaura();
	}

	private static MenuItem item(PopupMenu menu, String rotulo) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (rotulo.equals(menu.getItem(i).getLabel())) {
				return menu.getItem(i);
			}
		}
		return fail("item " + rotulo);
	}

	private static void escolhe(MenuItem item) {
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
	}

	/** Um passo privado da partida do programa (main); chamado na EDT, como lá. */
	private static Object passo(IniciaServico servico, String nome) throws Exception {
		Method metodo = IniciaServico.class.getDeclaredMethod(nome);
		metodo.setAccessible(true);
		return metodo.invoke(servico);
	}

	private static TrayIcon mostraOIcone(IniciaServico servico) throws Exception {
		Telas.naEdt(() -> passo(servico, "criaEMostraOTray"));
		return Arrays.stream(SystemTray.getSystemTray().getTrayIcons()).filter(i -> SOBRE.equals(i.getToolTip())).findFirst().get();
	}

	@Test
	void iconeNaBandejaComSobreAssinarArquivoLocalESair() throws Exception {
		TrayIcon icone = mostraOIcone(new IniciaServico());
		PopupMenu menu = icone.getPopupMenu();
		List<String> itens = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			itens.add(menu.getItem(i).getLabel());
		}
		assertEquals(Arrays.asList("Assinar Arquivo Local", "-", "Sobre", "-", "Sair"), itens);

		SwingUtilities.invokeLater(() -> escolhe(item(menu, "Sobre")));
		assertEquals("TucujurisIC", Telas.fechaMensagem(SOBRE));

		SwingUtilities.invokeLater(() -> escolhe(item(menu, "Assinar Arquivo Local")));
		Window local = Telas.janelaComBotao("Selecionar");
		Telas.clica(local, "Cancelar");
		Telas.espera("fechar a janela de assinar arquivo local", () -> !local.isShowing());

		// "Sair" encerra a JVM: a saída é interceptada para conferir o código e o ícone retirado
		SecurityManager anterior = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permissao) {
			}

			@Override
			public void checkExit(int codigo) {
				throw new SecurityException("exit " + codigo);
			}
		});
		try {
			assertEquals("exit 0", Telas.naEdt(() -> {
				try {
					escolhe(item(menu, "Sair"));
					return "sem exit";
				} catch (SecurityException saida) {
					return saida.getMessage();
				}
			}));
		} finally {
			System.setSecurityManager(anterior);
		}
		assertFalse(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icone));
	}

	/** Com 127.0.0.1:8989 já ocupada, o serviço não parte: o erro é mostrado e o ícone continua o de parado. */
	@Test
	void portaOcupadaDeixaOIconeParado() throws Exception {
		IniciaServico servico = new IniciaServico();
		TrayIcon icone = mostraOIcone(servico);
		Image parado = icone.getImage();
		try (ServerSocket ocupada = new ServerSocket(8989, 1, InetAddress.getByName("127.0.0.1"))) {
			SwingUtilities.invokeLater(() -> {
				try {
					passo(servico, "iniciaServico");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			JDialog erro = (JDialog) Telas.janela("de erro", w -> w instanceof JDialog && "TucujurisIC".equals(((JDialog) w).getTitle()));
			Telas.clica(erro, "OK");
			Telas.espera("fechar a mensagem", () -> !erro.isShowing());
		}
		assertSame(parado, Telas.naEdt(icone::getImage), "o ícone não pode passar para o de iniciado");
		SystemTray.getSystemTray().remove(icone);
	}
}
