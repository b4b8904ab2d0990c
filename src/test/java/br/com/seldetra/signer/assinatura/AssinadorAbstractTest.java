package br.com.seldetra.signer.assinatura;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.signer.excecoes.ExcecaoParametrosInvalidos;
import br.com.seldetra.signer.pdf.PdfTeste;
import br.com.seldetra.signersdk.signer.framework.CmsTeste;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.security.Signature;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Assinatura com a chave privada do repositório (o do Windows, como o programa usa), base dos assinadores de cada
 * formato: um assinador novo estende AssinadorAbstract.
 */
class AssinadorAbstractTest {

	@Test
	void assinaComAChaveDoCertificadoNoRepositorio() throws Exception {
		AssinadorAbstract assinador = new AssinadorAbstract(PdfTeste.REPOSITORIO) {
			@Override
			public List<InputStream> assinar(ContextoAssinaturaAbstract contexto) {
				return null;
			}

			@Override
			public List<InputStream> coAssinar(ContextoAssinaturaAbstract contexto) {
				return null;
			}
		};
		byte[] dados = "dados a assinar".getBytes();
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initVerify(PdfTeste.ASSINANTE);
		rsa.update(dados);
		assertTrue(rsa.verify(assinador.assinaComChavePrivada(dados, PdfTeste.certificado(PdfTeste.ASSINANTE), AlgoritmoHash.SHA256)));
		// certificado que não está no repositório
		assertThrows(ExcecaoParametrosInvalidos.class,
				() -> assinador.assinaComChavePrivada(dados, PdfTeste.certificado(CmsTeste.ASSINANTE), AlgoritmoHash.SHA256));
	}
}
