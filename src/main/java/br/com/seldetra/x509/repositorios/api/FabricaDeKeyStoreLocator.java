package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.windows.MicrosoftApiKeyStore;

/**
 * Fornece o {@link KeyStoreLocator} dos repositórios do Windows.
 */
public class FabricaDeKeyStoreLocator {

	private FabricaDeKeyStoreLocator() {
	}

	/** @return Localizador dos KeyStores MY e ROOT do Windows */
	public static KeyStoreLocator getKeyStoreLocator() {
		return new MicrosoftApiKeyStore();
	}
}
