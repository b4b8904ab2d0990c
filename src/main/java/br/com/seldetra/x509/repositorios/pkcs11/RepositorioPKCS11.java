package br.com.seldetra.x509.repositorios.pkcs11;

import br.com.seldetra.x509.repositorios.api.RepositorioKeyStoreAbstract;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repositório num token PKCS#11 (cartão, token USB ou SoftHSM), acessado pelo provider SunPKCS11
 * do Java. Configuração pelas propriedades de sistema:
 * <ul>
 * <li>{@value #BIBLIOTECA}: caminho da biblioteca PKCS#11 do token (obrigatória);</li>
 * <li>{@value #SLOT}: identificador do slot do token (sem ela, o primeiro slot com token);</li>
 * <li>{@value #SENHA}: PIN do token (sem ela, o token é aberto sem login).</li>
 * </ul>
 * O token é aberto no primeiro uso; sem configuração, ou se ele não abrir, cada operação lança
 * ExcecaoX509Repositorio.
 */
public class RepositorioPKCS11 extends RepositorioKeyStoreAbstract {

	public static final String BIBLIOTECA = "repositorio.pkcs11.biblioteca";

	public static final String SLOT = "repositorio.pkcs11.slot";

	public static final String SENHA = "repositorio.pkcs11.senha";

	private static RepositorioPKCS11 instancia;

	/** Provider NSS de cada perfil já aberto: o Java só configura o NSS uma vez por processo. */
	private static final Map<String, Provider> PROVIDERS_NSS = new ConcurrentHashMap<>();

	private KeyStore keyStore;

	protected RepositorioPKCS11() {
	}

	/**
	 * @return O repositório do token configurado; nunca nulo
	 */
	public static synchronized RepositorioPKCS11 getInstance() {
		if (instancia == null) {
			instancia = new RepositorioPKCS11();
		}
		return instancia;
	}

	/**
	 * Abre (de novo) o token.
	 * 
	 * @param perfil Caminho da biblioteca PKCS#11; se nulo, a da propriedade {@value #BIBLIOTECA}
	 */
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
		String biblioteca = perfil != null ? perfil : System.getProperty(BIBLIOTECA);
		if (biblioteca == null) {
			throw new ExcecaoCarregandoKeyStore("Biblioteca PKCS#11 não configurada (propriedade " + BIBLIOTECA + ")");
		}
		String slot = System.getProperty(SLOT);
		abrir("library = \"" + biblioteca + "\"\n" + (slot != null ? "slot = " + slot : "slotListIndex = 0") + "\n", System.getProperty(SENHA));
	}

	/**
	 * Cria e registra um provider SunPKCS11 com a configuração e carrega o seu KeyStore.
	 * 
	 * @param configuracao Configuração do SunPKCS11, sem a linha "name"
	 * @param senha PIN; nulo para abrir sem login
	 */
	protected synchronized void abrir(String configuracao, String senha) throws ExcecaoX509Repositorio {
		try {
			Provider provider = PROVIDERS_NSS.get(configuracao);
			if (provider == null) {
				provider = Security.getProvider("SunPKCS11")
						.configure("--name = " + getClass().getSimpleName() + System.identityHashCode(this) + "\n" + configuracao);
				Security.removeProvider(provider.getName());
				Security.addProvider(provider);
				if (configuracao.contains("nssSecmodDirectory")) {
					PROVIDERS_NSS.put(configuracao, provider);
				}
			}
			KeyStore novo = KeyStore.getInstance("PKCS11", provider);
			novo.load(null, senha == null ? null : senha.toCharArray());
			keyStore = novo;
		} catch (Exception e) {
			throw new ExcecaoCarregandoKeyStore("Erro ao abrir o repositório PKCS#11: " + e.getMessage(), e);
		}
	}

	/** @return KeyStore do token, aberto no primeiro uso */
	public synchronized KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		if (keyStore == null) {
			inicializa(null);
		}
		return keyStore;
	}
}
