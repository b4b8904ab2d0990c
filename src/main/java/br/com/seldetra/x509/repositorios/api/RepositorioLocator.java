package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.mozilla.RepositorioMozilla;
import br.com.seldetra.x509.repositorios.windows.RepositorioWindows;

import java.security.Security;

/**
 * Carrega o repositório de certificados de um tipo.
 */
public class RepositorioLocator {

	/** Nome do provider que dá acesso ao repositório do Windows. */
	private static final String PROVIDER_WINDOWS = "bry-jce-msks";

	private RepositorioLocator() {
	}

	/**
	 * WINDOWS dá o repositório do Windows, quando o sistema é Windows ou quando um provider de nome
	 * "bry-jce-msks" já está registrado. MOZILLA dá o repositório do banco de certificados do
	 * Firefox, ainda não aberto: chame {@link IRepositorio#inicializa(String)} com o diretório do
	 * perfil.
	 * 
	 * @param tipo Tipo do repositório
	 * @return O repositório
	 * @throws ExcecaoSistemaOperacionalNaoSuportado Se o repositório não existir neste sistema
	 * @throws ExcecaoX509Repositorio Se o repositório não puder ser lido
	 */
	public static IRepositorio carregaRepositorio(TipoRepositorio tipo) throws ExcecaoSistemaOperacionalNaoSuportado, ExcecaoX509Repositorio {
		if (tipo == TipoRepositorio.MOZILLA) {
			return new RepositorioMozilla();
		}
		// Checked before RepositorioWindows is touched: its static block would otherwise try to
		// load the native provider, whose failure is an Error that leaves the class unusable.
		if (tipo != TipoRepositorio.WINDOWS
				|| (!System.getProperty("os.name", "").startsWith("Windows") && Security.getProvider(PROVIDER_WINDOWS) == null)) {
			throw new ExcecaoSistemaOperacionalNaoSuportado("Repositório " + tipo + " não suportado neste sistema operacional");
		}
		try {
			IRepositorio repositorio = RepositorioWindows.getInstance();
			// A failed load throws here; one read shows any later failure now.
			repositorio.getNumeroCertificados();
			return repositorio;
		} catch (LinkageError e) {
			throw new ExcecaoSistemaOperacionalNaoSuportado("Provider do repositório do Windows indisponível: " + e, e);
		} catch (RuntimeException e) {
			throw new ExcecaoX509Repositorio("Erro ao carregar o repositório do Windows: " + e, e);
		}
	}
}
