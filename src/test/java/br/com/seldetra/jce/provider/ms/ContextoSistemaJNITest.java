package br.com.seldetra.jce.provider.ms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.security.Security;

import org.junit.jupiter.api.Test;

/**
 * Relatório do ambiente: fora do Windows o provider JNI não carrega, e o relatório diz por quê e lista os providers.
 */
class ContextoSistemaJNITest {

	@Test
	void relatorioDizPorQueOProviderNaoCarregaForaDoWindows() {
		assumeFalse(System.getProperty("os.name").startsWith("Windows"));
		String relatorio = new ContextoSistemaJNI().toString();
		assertTrue(relatorio.contains("could not initiate the Assembla JCE Provider"), relatorio);
		assertTrue(relatorio.contains("somente em um sistema operacional Windows"), relatorio);
		assertTrue(relatorio.contains("\n1. " + Security.getProviders()[0].getName() + ", version "), relatorio);
	}
}
