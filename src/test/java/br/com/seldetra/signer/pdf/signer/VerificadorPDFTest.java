/*
 * Checks VerificadorPDF against PDFs signed by AssinadorPDF with the shared test key. The cases
 * are a valid signature with its per-signature status codes and metadata, a tampered file, a
 * revoked signer, unsigned or non-PDF input, and a signature with a timestamp from a local stub
 * server. Each verifier trusts the test CA and gets one CRL, so the CRL passed to the helper
 * decides revocation. Results are read by signature index after a verify call, and
 * converterDadosAssinaturasParaStatusVerificacao sums them up into overall and per-signature
 * validity.
 */
package br.com.seldetra.signer.pdf.signer;

import static br.com.seldetra.signer.pdf.PdfTeste.AC;
import static br.com.seldetra.signer.pdf.PdfTeste.ALIAS;
import static br.com.seldetra.signer.pdf.PdfTeste.ASSINANTE;
import static br.com.seldetra.signer.pdf.PdfTeste.CHAVES_AC;
import static br.com.seldetra.signer.pdf.PdfTeste.REPOSITORIO;
import static br.com.seldetra.signer.pdf.PdfTeste.SENHA;
import static br.com.seldetra.signer.pdf.PdfTeste.certificado;
import static br.com.seldetra.signer.pdf.PdfTeste.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.signer.pdf.PdfTeste;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoNaoAssinado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoBlocoMemoriaInvalido;
import br.com.seldetra.signer.pdf.util.SignerPdfUtil;
import br.com.seldetra.signer.pdf.util.StatusAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.StatusVerificacaoPDF;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.EmissorSerial;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.carimbo.ServidorCarimbo;
import testes.Pki;

class VerificadorPDFTest {

	@TempDir
	Path dir;

	/**
	 * Trusting AC lets the signer's chain be built. The CRL decides revocation: PdfTeste.LCR is
	 * issued with no revoked serial, while the revoked case lists the signer's serial.
	 */
	private static VerificadorPDF verificador(X509CRL lcr) throws Exception {
		VerificadorPDF verificador = new VerificadorPDF();
		verificador.addCertificadoConfiavel(certificado(AC));
		verificador.addLCR(new X509LCR(lcr));
		return verificador;
	}

	private static byte[] assinado() throws Exception {
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		assinador.assineMem(pdf(1), "Aprovado", "Macapa", "assinante@teste", ALIAS, SENHA, null);
		return assinador.getAssinaturaMem();
	}

	@Test
	void verificaEInformaCadaAssinatura() throws Exception {
		Path arquivo = Files.write(dir.resolve("assinado.pdf"), assinado());
		VerificadorPDF verificador = verificador(PdfTeste.LCR);
		assertEquals(1, verificador.verifiqueAssinatura(arquivo.toString()));
		assertEquals(1, verificador.getCountAssinaturas());
		// The signature, certificate, chain and verification statuses are each 1, while the
		// timestamp status for this signature made without a timestamp is -40024.
		assertEquals(Arrays.asList(1, 1, 1, 1, -40024), Arrays.asList(verificador.getStatusAssinatura(0), verificador.getStatusCertificado(0),
				verificador.getStatusCadeia(0), verificador.getStatusVerificacao(0), verificador.getStatusCarimbo(0)));
		assertEquals(Arrays.asList("Aprovado", "Macapa", "assinante@teste", "Signature1"), Arrays.asList(verificador.getRazao(0),
				verificador.getLocal(0), verificador.getContato(0), verificador.getNomeCampoAssinatura(0)));
		// A single signature sits in revision 1.
		assertEquals(1, verificador.getRevisao(0));
		assertEquals(ASSINANTE, verificador.getCertificado(0).getX509Certificate());
		assertNotNull(verificador.getDataAssinatura(0));

		StatusVerificacaoPDF status = verificador.converterDadosAssinaturasParaStatusVerificacao();
		assertTrue(status.getStatusGeral().isValida());
		StatusAssinaturaPDF individual = (StatusAssinaturaPDF) status.getStatusAssinaturas().get(0);
		assertTrue(individual.isValida());
		assertEquals(1, individual.getRevisao());
	}

	@Test
	void acusaDocumentoAdulteradoCertificadoRevogadoEDocumentoNaoAssinado() throws Exception {
		byte[] assinado = assinado();
		String texto = new String(assinado, StandardCharsets.ISO_8859_1);
		// "(Aprovado)" and "(Reprovad)" are both 10 bytes, so every offset stays the same. The PDF
		// still parses and only the signed digest stops matching.
		byte[] adulterado = texto.replace("(Aprovado)", "(Reprovad)").getBytes(StandardCharsets.ISO_8859_1);
		VerificadorPDF verificador = verificador(PdfTeste.LCR);
		// The bytes are passed raw, so BINARIO is chosen as the memory format.
		verificador.setFormatoDadosMemoria(VerificadorPDF.BINARIO);
		// The tampered file gives -40029 both as the overall result and as the status of signature
		// 0.
		assertEquals(-40029, verificador.verifiqueAssinaturaMem(adulterado));
		assertEquals(-40029, verificador.getStatusAssinatura(0));
		StatusVerificacaoPDF status = verificador.converterDadosAssinaturasParaStatusVerificacao();
		assertFalse(status.getStatusGeral().isValida());
		assertFalse(status.getStatusAssinaturas().get(0).isIntegra());

		// This CRL has the same CA and validity window as PdfTeste.LCR but lists ASSINANTE's
		// serial, so verifica returns -40049 and the summary is not valid.
		X509CRL revogacao = Pki.lcr(AC, CHAVES_AC.getPrivate(), Pki.dias(-1), Pki.dias(7), ASSINANTE.getSerialNumber());
		VerificadorPDF revogado = verificador(revogacao);
		assertEquals(-40049, revogado.verifica(assinado));
		assertFalse(revogado.converterDadosAssinaturasParaStatusVerificacao().getStatusGeral().isValida());

		// Unsigned and non-PDF input raise ExcecaoArquivoNaoAssinado and
		// ExcecaoBlocoMemoriaInvalido instead of returning status codes.
		assertThrows(ExcecaoArquivoNaoAssinado.class, () -> verificador.verifica(pdf(1)));
		assertThrows(ExcecaoBlocoMemoriaInvalido.class, () -> verificador.verifiqueAssinaturaMem("nao e um PDF".getBytes()));
	}

	@Test
	void assinaComCarimboDoTempoEListaOsAssinantes() throws Exception {
		// The stub server's port is read with getPortaTcp, and the finally block stops the server
		// even when an assertion fails.
		ServidorCarimbo servidor = new ServidorCarimbo(0, 0);
		try {
			AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
			// autenticar: o pedido de carimbo vai assinado com a chave do assinante no repositório
			assertEquals(1, assinador.assineCarimbeMem(pdf(1), "Aprovado", "Macapa", "c", ALIAS, SENHA, servidor.getPortaTcp(), "127.0.0.1", true, null));
			byte[] carimbado = assinador.getAssinaturaMem();

			VerificadorPDF verificador = verificador(PdfTeste.LCR);
			X509Certificado carimbadora = certificado(servidor.getCertificado());
			// The timestamping authority's certificate must also be trusted before the timestamp
			// status can be 1.
			verificador.addCertificadoConfiavel(carimbadora);
			assertEquals(1, verificador.verifica(carimbado));
			assertEquals(1, verificador.getStatusCarimbo(0));
			Carimbo carimbo = verificador.getCarimbo(0);
			assertEquals(carimbadora, carimbo.getCertificado());
			// With a timestamp present, getDataAssinatura reports the timestamp's time.
			assertEquals(carimbo.getDataCarimbo(), verificador.getDataAssinatura(0));

			// Both the document signer and the timestamping authority are returned as signers.
			assertEquals(new HashSet<X509Certificado>(Arrays.asList(certificado(ASSINANTE), carimbadora)), SignerPdfUtil.extrairCertificadosAssinantes(carimbado));
			Map<EmissorSerial, List<Date>> emissores = SignerPdfUtil.getEmissoresDatas(carimbado);
			assertEquals(2, emissores.size());
			// Entries are keyed by issuer DN and serial, and the timestamping authority's entry
			// holds exactly the one timestamp date.
			assertEquals(Collections.singletonList(carimbo.getDataCarimbo()),
					emissores.get(new EmissorSerial(carimbadora.getX509EmissorDN(), carimbadora.getNumeroSerial())));
		} finally {
			servidor.parar();
		}
		// Both SignerPdfUtil helpers reject an unsigned PDF with ExcecaoArquivoNaoAssinado.
		assertThrows(ExcecaoArquivoNaoAssinado.class, () -> SignerPdfUtil.extrairCertificadosAssinantes(pdf(1)));
		assertThrows(ExcecaoArquivoNaoAssinado.class, () -> SignerPdfUtil.getEmissoresDatas(pdf(1)));
	}
}
