package br.com.seldetra.x509.repositorios.windows.sunmscapi;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioKeyStoreAbstract;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Repositório do Windows pelo provider SunMSCAPI do Java (somente Windows): os KeyStores
 * "Windows-MY" (pessoal) e "Windows-ROOT" (raízes), lidos de novo a cada uso.
 */
public class RepositorioSunMSCAPI extends RepositorioKeyStoreAbstract {

	private static RepositorioSunMSCAPI instancia;

	private RepositorioSunMSCAPI() {
	}

	/** @return A instância única */
	public static synchronized RepositorioSunMSCAPI getInstance() {
		if (instancia == null) {
			instancia = new RepositorioSunMSCAPI();
		}
		return instancia;
	}

	private static KeyStore carregar(String tipo) throws ExcecaoCarregandoKeyStore {
		try {
			KeyStore keyStore = KeyStore.getInstance(tipo);
			keyStore.load(null, null);
			return keyStore;
		} catch (Exception e) {
			throw new ExcecaoCarregandoKeyStore("Erro ao carregar o KeyStore " + tipo + ": " + e.getMessage(), e);
		}
	}

	/** @return KeyStore "Windows-MY" */
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		return carregar("Windows-MY");
	}

	/** RAIZ são os certificados do "Windows-ROOT"; as outras partes vêm do "Windows-MY". */
	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		if (tipo != TipoRepositorioEnum.RAIZ) {
			return super.getTodosCertificados(tipo);
		}
		KeyStore raizes = carregar("Windows-ROOT");
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		try {
			for (String alias : Collections.list(raizes.aliases())) {
				Certificate certificado = raizes.getCertificate(alias);
				if (certificado != null) {
					certificados.add(new X509Certificado(certificado, alias));
				}
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return certificados;
	}

	/** Nada a preparar: os KeyStores são lidos a cada uso. */
	public void inicializa(String perfil) {
	}
}
