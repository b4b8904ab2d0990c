package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;

import java.security.KeyStore;

/**
 * Obtém os KeyStores de um repositório pelo nome do provider que o acessa.
 */
public interface KeyStoreLocator {

	/** @return true se o provider de nome informado estiver disponível */
	boolean carregarProvider(String provider);

	/** @return KeyStore pessoal (MY) carregado */
	KeyStore getKeyStore(String provider) throws ExcecaoCarregandoKeyStore;

	/** @return KeyStore das raízes (ROOT) carregado */
	KeyStore getCAKeyStore(String provider) throws ExcecaoCarregandoKeyStore;
}
