package br.com.seldetra.x509.repositorios.mozilla;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.pkcs11.RepositorioPKCS11;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;

import java.io.File;
import java.security.KeyStore;

/**
 * Repositório sobre o banco de certificados (NSS) de um perfil do Firefox, aberto pelo SunPKCS11 do
 * Java no modo NSS. Configuração pelas propriedades de sistema {@value #BIBLIOTECAS} (diretório
 * da biblioteca softokn3 do NSS; sem ela, procurada nos diretórios usuais) e {@value #SENHA}
 * (senha mestra do perfil; sem ela, vazia).
 */
public class RepositorioMozilla extends RepositorioPKCS11 {

	public static final String BIBLIOTECAS = "repositorio.mozilla.nss";

	public static final String SENHA = "repositorio.mozilla.senha";

	private static final String[] DIRETORIOS_NSS = { "/usr/lib/x86_64-linux-gnu", "/usr/lib64", "/usr/lib/aarch64-linux-gnu",
			"/usr/lib", "/usr/lib/firefox", "/usr/lib64/firefox" };

	private boolean inicializado;

	/**
	 * Abre o banco de certificados do perfil.
	 * 
	 * @param perfil Diretório do perfil do Firefox (com cert9.db e key4.db)
	 */
	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
		if (perfil == null || !new File(perfil, "cert9.db").isFile()) {
			throw new ExcecaoCarregandoKeyStore("Perfil do Firefox sem banco de certificados: " + perfil);
		}
		String nss = System.getProperty(BIBLIOTECAS);
		for (int i = 0; nss == null && i < DIRETORIOS_NSS.length; i++) {
			if (new File(DIRETORIOS_NSS[i], System.mapLibraryName("softokn3")).isFile()) {
				nss = DIRETORIOS_NSS[i];
			}
		}
		if (nss == null) {
			throw new ExcecaoCarregandoKeyStore("Biblioteca do NSS não encontrada (propriedade " + BIBLIOTECAS + ")");
		}
		abrir("nssLibraryDirectory = \"" + nss + "\"\nnssSecmodDirectory = \"sql:" + perfil + "\"\nnssModule = keystore\n",
				System.getProperty(SENHA, ""));
		inicializado = true;
	}

	/** @return KeyStore do perfil; sem inicializa, o do perfil padrão do Firefox */
	@Override
	public synchronized KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		if (!inicializado) {
			inicializa(MozillaUtils.getPerfilDefault());
		}
		return super.getKeyStore();
	}
}
