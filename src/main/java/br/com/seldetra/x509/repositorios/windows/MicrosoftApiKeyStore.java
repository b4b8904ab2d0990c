/*
 * Opens the Windows personal (MY) and trusted root (ROOT) certificate stores as
 * java.security.KeyStore objects through one of two JCA providers chosen by name: SunMSCAPI, or
 * the BRy provider registered as bry-jce-msks. A static initializer registers the BRy provider and
 * reads the debug switch before any method runs. getKeyStore and getCAKeyStore share the same name
 * matching and error handling and differ only in which store they open. carregarProvider only
 * reports whether a named provider is currently registered.
 */
package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.jce.provider.ms.BRyJCEMSKSProvider;
import br.com.seldetra.x509.repositorios.api.KeyStoreLocator;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;

import java.security.KeyStore;
import java.security.Security;

public class MicrosoftApiKeyStore implements KeyStoreLocator {
	
	/**
	 * Read once at class load; a value containing x509 or all turns on depurar, e.g.
	 * -Dbr.com.seldetra.debug=all.
	 */
	protected static final String DEBUG = System.getProperty("br.com.seldetra.debug");
	protected static boolean depurar = false;

	public enum PROVIDER {
		SunMSCAPI,
		Bry_Jce_MSKS
	}

	private static final String SUN_MSCAPI_MY      = "Windows-MY";
	private static final String SUN_MSCAPI_ROOT    = "Windows-ROOT";
	
	/**
	 * Carrega dinamicamente o BRyJCEMSKSProvider na JVM.
	 */
	static {
		// Registration is skipped when a provider named bry-jce-msks is already present, so the
		// provider list gets no duplicate.
		if (Security.getProvider("bry-jce-msks") == null) {
			Security.addProvider(new BRyJCEMSKSProvider());
		}
		if (DEBUG != null) {
			depurar = DEBUG.indexOf("x509") != -1;
			if (!depurar) {
				depurar = DEBUG.indexOf("all") != -1;
			}
		}
	}
	
	/**
	 * Registers nothing and returns true only when the named provider is already installed; names
	 * match case-insensitively, anything else (null included) gives false, and assembla is not
	 * recognised here.
	 */
	public boolean carregarProvider(String provider) {
		
		boolean sucesso = false;
		
		if (PROVIDER.SunMSCAPI.name().equalsIgnoreCase(provider)) {
			if (Security.getProvider(PROVIDER.SunMSCAPI.name()) != null) {
				sucesso = true;
			}
		} else if ("Bry-Jce-MSKS".equalsIgnoreCase(provider)) {
			if (Security.getProvider("bry-jce-msks") != null) {
				sucesso = true;
			}
		}
		
		return sucesso;
	}

	@Override
	public KeyStore getKeyStore(String provider) throws ExcecaoCarregandoKeyStore {
		
		KeyStore keyStore = null;
		
		try {
			
			if (PROVIDER.SunMSCAPI.name().equalsIgnoreCase(provider)) {
				// No provider is named, so the JVM picks whichever registered provider offers the
				// Windows-MY type; load(null, null) reads the store from Windows rather than from
				// a stream.
				keyStore = KeyStore.getInstance(SUN_MSCAPI_MY);
				keyStore.load(null, null);

			} else if (
					"bry-jce-msks".equalsIgnoreCase(provider) ||
					"assembla".equalsIgnoreCase(provider)) {
				
				// Here the provider is named explicitly, so getInstance fails if bry-jce-msks is
				// not registered; assembla is accepted as another name for it.
				keyStore = KeyStore.getInstance("MY", "bry-jce-msks");
				keyStore.load(null, null);
				
			} else {
				
				if (depurar) System.out.println("[DEBUG] Provider não suportado: " + provider);
				// This is thrown inside the try, so the catch below wraps it again with the same
				// message.
				throw new ExcecaoCarregandoKeyStore("Provider " + provider + " não suportado!");
			}
			
		} catch (Exception e) {
			
			if (depurar) {
				System.out.println("[DEBUG] Erro ao obter o KeyStore do provider: " + provider);
				e.printStackTrace();
			}
			// Every failure reaches callers as ExcecaoCarregandoKeyStore carrying the original
			// exception as cause.
			throw new ExcecaoCarregandoKeyStore(e.getMessage(), e);
		}
		
		return keyStore;
	}
	
	@Override
	public KeyStore getCAKeyStore(String provider) throws ExcecaoCarregandoKeyStore {
		
		KeyStore keyStore = null;
		
		try {
			
			if (PROVIDER.SunMSCAPI.name().equalsIgnoreCase(provider)) {
				// Same flow as getKeyStore, but on the trusted root store.
				keyStore = KeyStore.getInstance(SUN_MSCAPI_ROOT);
				keyStore.load(null, null);

			} else if (
					"bry-jce-msks".equalsIgnoreCase(provider) ||
					"assembla".equalsIgnoreCase(provider)) {
				
				keyStore = KeyStore.getInstance("ROOT", "bry-jce-msks");
				keyStore.load(null, null);
				
			} else {
				
				if (depurar) System.out.println("[DEBUG] Provider não suportado: " + provider);
				throw new ExcecaoCarregandoKeyStore("Provider " + provider + " não suportado!");
			}
			
		} catch (Exception e) {
			
			if (depurar) {
				System.out.println("[DEBUG] Erro ao obter o KeyStore do provider: " + provider);
				e.printStackTrace();
			}
			throw new ExcecaoCarregandoKeyStore(e.getMessage(), e);
		}
		
		return keyStore;
	}
}
