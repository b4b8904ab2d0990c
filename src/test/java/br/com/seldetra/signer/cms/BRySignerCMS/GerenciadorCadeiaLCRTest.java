/*
 * Checks that GerenciadorCadeiaLCR reads CA certificates from the folder given to
 * setCaminhoCadeia. The chain it returns holds only the signer's certificate until the context
 * asks for the chain, and then it also holds the AC saved in that folder. Both calls share one
 * manager and one context, so the test also shows that a first call made without the chain does
 * not stop a later call from loading it.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import static br.com.seldetra.signersdk.signer.framework.CmsTeste.AC;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.ASSINANTE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.seldetra.signersdk.signer.framework.CmsTeste;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cadeia que o gerenciador entrega ao assinador CMS, buscada na pasta de certificados informada.
 */
class GerenciadorCadeiaLCRTest {

	@Test
	void chamadaSemCadeiaNaoImpedeQueAProximaABusque(@TempDir Path pasta) throws Exception {
		Files.write(pasta.resolve("ac.cer"), AC.getEncoded());
		GerenciadorCadeiaLCR gerenciador = new GerenciadorCadeiaLCR();
		gerenciador.setCaminhoCadeia(pasta.toString());
		ContextoAssinaturaCMSFramework contexto = CmsTeste.contexto(ASSINANTE, "conteudo".getBytes());

		// Subjects are compared as sets, so the order in which obterCadeia returns the
		// certificates does not affect the result.
		assertEquals(titulares(ASSINANTE), titulares(gerenciador.obterCadeia(contexto).toArray(new X509Certificate[0])));
		contexto.setIncluirCadeia(true);
		assertEquals(titulares(ASSINANTE, AC), titulares(gerenciador.obterCadeia(contexto).toArray(new X509Certificate[0])));
	}

	/**
	 * Maps each certificate to its subject name and collects them into a set, so duplicates
	 * collapse and order is dropped.
	 */
	private static Set<X500Principal> titulares(X509Certificate... certificados) {
		return Arrays.stream(certificados).map(X509Certificate::getSubjectX500Principal).collect(Collectors.toSet());
	}
}
