package br.com.seldetra.signer.cms.BRySignerCMS;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Preparação única da biblioteca, executada antes de qualquer assinatura ou verificação CMS.
 */
final class ConfigInitializer {

	private ConfigInitializer() {
	}

	/**
	 * Registra o provedor BouncyCastle caso ainda não esteja registrado. Pode ser chamado mais de
	 * uma vez e não lança exceções.
	 */
	static synchronized void inicializar() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
