/*
 * Drives AssinadorPDF through its signing modes using the PKCS#12 key in the PdfTeste repository,
 * and checks each result with iText's AcroFields and PdfPKCS7. The modes are file and memory
 * signing by alias or by certificate, co-signing, visible signatures with an image in a new or
 * existing field, the empty-field helpers of SignerPdfUtil, certification levels, embedding the
 * chain and CRLs, two-phase signing with an external signature, and refusing password-protected
 * input. The helper assina does the signing in one call, and the helper integra checks in one call
 * that the signature verifies and names ASSINANTE.
 */
package br.com.seldetra.signer.pdf.signer;

import static br.com.seldetra.signer.pdf.PdfTeste.AC;
import static br.com.seldetra.signer.pdf.PdfTeste.ALIAS;
import static br.com.seldetra.signer.pdf.PdfTeste.ASSINANTE;
import static br.com.seldetra.signer.pdf.PdfTeste.REPOSITORIO;
import static br.com.seldetra.signer.pdf.PdfTeste.SENHA;
import static br.com.seldetra.signer.pdf.PdfTeste.campos;
import static br.com.seldetra.signer.pdf.PdfTeste.certificado;
import static br.com.seldetra.signer.pdf.PdfTeste.pdf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.signer.pdf.PdfTeste;
import br.com.seldetra.signer.pdf.cypher.CifradorPDF;
import br.com.seldetra.signer.pdf.cypher.permissao.CifradorPermissao;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoImagem;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDocumentoProtegido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoParserDocumentoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoTipoCertificacaoErrado;
import br.com.seldetra.signer.pdf.util.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.seldetra.signer.pdf.util.SignerPdfUtil;
import br.com.seldetra.signer.pdf.util.TipoCertificacaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssinadorPDFTest {

	@TempDir
	Path dir;

	/**
	 * Signs by alias and password with a fixed reason, location and contact. The signed bytes are
	 * read from getAssinaturaMem, so the same assinador instance carries the result between the
	 * two calls.
	 */
	private static byte[] assina(AssinadorPDF assinador, byte[] pdf, String campo) throws Exception {
		assertEquals(1, assinador.assineMem(pdf, "Aprovado", "Macapa", "assinante@teste", ALIAS, SENHA, campo));
		return assinador.getAssinaturaMem();
	}

	private static PdfPKCS7 integra(byte[] pdf, String campo) throws Exception {
		// verifySignature recomputes the digest over the signed byte range, so verify fails if any
		// covered byte changed. getSigningCertificate must then be the test signer.
		PdfPKCS7 pkcs7 = campos(pdf).verifySignature(campo);
		assertTrue(pkcs7.verify());
		assertEquals(ASSINANTE, pkcs7.getSigningCertificate());
		return pkcs7;
	}

	@Test
	void assinaArquivoEMemoria() throws Exception {
		Path entrada = Files.write(dir.resolve("entrada.pdf"), pdf(1));
		Path saida = dir.resolve("assinado.pdf");
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		// A null field name makes the signer create a new field, and the first one is named
		// Signature1, as the next assertion shows.
		assertEquals(1, assinador.assineArquivo(entrada.toString(), saida.toString(), "Aprovado", "Macapa", "assinante@teste", ALIAS, SENHA, null));
		byte[] assinado = Files.readAllBytes(saida);
		assertEquals(Arrays.asList("Signature1"), campos(assinado).getSignatureNames());
		PdfPKCS7 pkcs7 = integra(assinado, "Signature1");
		assertEquals("Aprovado", pkcs7.getReason());
		assertEquals("Macapa", pkcs7.getLocation());

		// Second entry point: the signer is chosen by its certificate instead of its alias, with
		// the same repository password.
		assertEquals(1, assinador.assineMem(pdf(1), "r", "l", "c", certificado(ASSINANTE), SENHA, null));
		integra(assinador.getAssinaturaMem(), "Signature1");
	}

	@Test
	void coAssinaDocumentoAssinado() throws Exception {
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		byte[] uma = assina(assinador, pdf(1), null);
		// Co-signing adds a revision: the first signature stays at revision 1 and the new field
		// Signature2 is at revision 2.
		assertEquals(1, assinador.coAssineMem(uma, "Revisado", "Macapa", "c", ALIAS, SENHA, null));
		byte[] duas = assinador.getAssinaturaMem();
		AcroFields campos = campos(duas);
		assertEquals(Arrays.asList(1, 2), Arrays.asList(campos.getRevision("Signature1"), campos.getRevision("Signature2")));
		integra(duas, "Signature1");
		integra(duas, "Signature2");
		// Only the last signature covers the whole file, while the first covers just the bytes of
		// its own revision.
		assertFalse(campos.signatureCoversWholeDocument("Signature1"));
		assertTrue(campos.signatureCoversWholeDocument("Signature2"));
	}

	@Test
	void assinaturaVisivelComImagemEmCampoNovoEEmCampoExistente() throws Exception {
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		assinador.setIncluirImagem(true);
		assinador.setCaminhoImagem(dir.resolve("nao-existe.png").toString());
		// With image inclusion on, a missing image file is reported as ExcecaoArquivoImagem. An
		// empty field name, like null, asks for a new field.
		assertThrows(ExcecaoArquivoImagem.class, () -> assina(assinador, pdf(1), ""));

		assinador.setCaminhoImagem(PdfTeste.imagem(dir).toString());
		byte[] novo = assina(assinador, pdf(1), "");
		integra(novo, "Signature1");
		AcroFields.FieldPosition posicao = campos(novo).getFieldPositions("Signature1").get(0);
		assertEquals(1, posicao.page);
		// With no position given, the new visible field goes on page 1 at (72, 732)-(144, 780), a
		// box 72 points wide and 48 high.
		assertEquals(new Rectangle(72, 732, 144, 780).toString(), posicao.position.toString());
		assertTrue(PdfTeste.temImagem(novo));

		// campo existente, com o texto visível que o iText compõe a partir do certificado do assinante
		byte[] comCampo = SignerPdfUtil.adicionarAssinaturaVazia(pdf(1), new java.awt.Rectangle(100, 100, 300, 200), "Campo1", 1);
		assinador.setTextoVisivel(true);
		byte[] existente = assina(assinador, comCampo, "Campo1");
		integra(existente, "Campo1");
		assertEquals(Arrays.asList("Campo1"), campos(existente).getSignatureNames());
		// Filling Campo1 leaves no blank signature field and adds no second signature name.
		assertTrue(campos(existente).getBlankSignatureNames().isEmpty());
	}

	@Test
	void adicionaCamposDeAssinaturaVazios() throws Exception {
		byte[] pdf = pdf(2);
		float[] dimensoes = SignerPdfUtil.getDimensoesDocumentoPDF(pdf, 2);
		// A4 in points is width 595 and height 842, returned for page 2 in that order.
		assertArrayEquals(new float[] { 595, 842 }, dimensoes);
		// Height is passed before width. For SUPERIOR_DIREITO with a 100 by 50 image and 10-point
		// margins, the right edge is 595-10=585 and the left 585-100=485, the top is 842-10=832
		// and the bottom 832-50=782. The four values act as corners, as the field position below
		// confirms.
		java.awt.Rectangle canto = SignerPdfUtil.calcularPosicaoImagem(dimensoes[1], dimensoes[0], 100, 50, PosicaoImagem.SUPERIOR_DIREITO, 10, 10, 10, 10);
		assertEquals(new java.awt.Rectangle(485, 782, 585, 832), canto);

		byte[] comCampo = SignerPdfUtil.adicionarAssinaturaVazia(pdf, canto, "Campo1", 2);
		assertEquals(Arrays.asList("Campo1"), SignerPdfUtil.getListaAssinaturaVazias(comCampo));
		AcroFields.FieldPosition posicao = campos(comCampo).getFieldPositions("Campo1").get(0);
		assertEquals(2, posicao.page);
		assertEquals(new Rectangle(485, 782, 585, 832).toString(), posicao.position.toString());
		// The empty field Campo1 does not take the default name, so the next new signature would
		// still be Signature1.
		assertEquals("Signature1", SignerPdfUtil.getNomeNovaAssinatura(comCampo));

		// Page numbers start at 1, so page 0 and page 3 of a two-page document both raise
		// ExcecaoParserDocumentoPDF.
		assertThrows(ExcecaoParserDocumentoPDF.class, () -> SignerPdfUtil.getDimensoesDocumentoPDF(pdf, 0));
		assertThrows(ExcecaoParserDocumentoPDF.class, () -> SignerPdfUtil.getDimensoesDocumentoPDF(pdf, 3));
	}

	@Test
	void certificaEmCadaNivelERecusaNovaCertificacao() throws Exception {
		// Two certification levels are tried. setTipoCertificacao takes the enum ordinal, and
		// getLevelCertificacao must read the same level back from the signed file.
		for (TipoCertificacaoPDF tipo : Arrays.asList(TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO,
				TipoCertificacaoPDF.PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS)) {
			AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
			assinador.setCertificarArquivo(true);
			assinador.setTipoCertificacao(tipo.ordinal());
			byte[] certificado = assina(assinador, pdf(1), null);
			assertEquals(tipo, SignerPdfUtil.getLevelCertificacao(certificado));
			// A certified document cannot be certified again, at either level.
			assertThrows(ExcecaoDocumentoProtegido.class, () -> assina(assinador, certificado, null));

			// em duas fases, o tipo de certificação vem do contexto
			ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF();
			contexto.setCertificado(certificado(ASSINANTE));
			contexto.setArquivoOriginalPDF(certificado);
			contexto.setNonce(BigInteger.valueOf(123456));
			contexto.setTipoCertificacao(tipo);
			// In two-phase signing the certification type comes from the context, so asking to
			// certify an already certified file is refused by inicializarAssinatura.
			assertThrows(ExcecaoDocumentoProtegido.class, () -> new AssinadorPDF().inicializarAssinatura(contexto));

			assinador.setCertificarArquivo(false);
			// An ordinary signature after certification depends on the level: it is blocked when
			// no change is allowed, and accepted as Signature2 when form filling is allowed.
			if (tipo == TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO) {
				assertThrows(ExcecaoDocumentoProtegido.class, () -> assina(assinador, certificado, null));
			} else {
				integra(assina(assinador, certificado, null), "Signature2");
			}
		}
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		assinador.setCertificarArquivo(true);
		// Ordinal 4 is refused with ExcecaoTipoCertificacaoErrado as soon as certification is
		// requested.
		assinador.setTipoCertificacao(4);
		assertThrows(ExcecaoTipoCertificacaoErrado.class, () -> assina(assinador, pdf(1), null));
	}

	@Test
	void incluiCadeiaELcrsNaAssinatura() throws Exception {
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		// incluirCaminho and incluirCRL switch embedding on, and the lists set next supply the
		// certificates and CRLs to embed.
		assinador.incluirCaminho(true);
		assinador.setListaCertificados(new ArrayList<X509Certificado>(Arrays.asList(certificado(ASSINANTE), certificado(AC))));
		assinador.incluirCRL(true);
		assinador.setListaLCRs(Arrays.asList(new X509LCR(PdfTeste.LCR)));
		byte[] assinado = assina(assinador, pdf(1), null);
		assertTrue(Arrays.asList(integra(assinado, "Signature1").getCertificates()).contains(AC));
		// CRLs are read from the CMS bytes under the Contents key of the signature dictionary.
		// getMatches(null) returns every CRL, and exactly one, byte-identical to PdfTeste.LCR,
		// must be there.
		CMSSignedData cms = new CMSSignedData(campos(assinado).getSignatureDictionary("Signature1").getAsString(PdfName.CONTENTS).getOriginalBytes());
		List<?> lcrs = new ArrayList<Object>(cms.getCRLs().getMatches(null));
		assertEquals(1, lcrs.size());
		assertArrayEquals(PdfTeste.LCR.getEncoded(), ((CertificateList) lcrs.get(0)).getEncoded());

		// uma LCR ilegível na pasta interrompe a assinatura, em vez de devolver um resultado vazio
		Files.write(dir.resolve("ilegivel.crl"), "nao e uma LCR".getBytes());
		// With no CRL list set, CRLs come from the folder given to setCaminhoCRL, where an
		// unreadable file makes signing throw ExcecaoPDF.
		assinador.setListaLCRs(null);
		assinador.setCaminhoCRL(dir.toString());
		assertThrows(ExcecaoPDF.class, () -> assina(assinador, pdf(1), null));
	}

	@Test
	void assinaEmDuasFases() throws Exception {
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF();
		contexto.setCertificado(certificado(ASSINANTE));
		contexto.setArquivoOriginalPDF(pdf(1));
		contexto.setNonce(BigInteger.valueOf(123456));
		contexto.setRazao("Aprovado");
		try (FileInputStream imagem = new FileInputStream(PdfTeste.imagem(dir).toFile())) {
			// The stream is closed right after setImagem, yet the signed PDF still contains an
			// image, so the context keeps the image data it needs.
			contexto.setImagem(imagem);
		}
		contexto.setAdicionarImagem(true);

		AssinadorPDF assinador = new AssinadorPDF();
		// The first phase needs no private key, so this assinador has no repository, and it leaves
		// in the context the bytes to be signed externally.
		assinador.inicializarAssinatura(contexto);
		// The external signature is SHA1withRSA over getHashAssinatura with the signer's private
		// key. Its raw result goes back through setHashAssinado, and only then is
		// finalizarAssinatura called on the same context.
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(PdfTeste.CHAVES.getPrivate());
		rsa.update(contexto.getHashAssinatura());
		contexto.setHashAssinado(rsa.sign());
		assinador.finalizarAssinatura(contexto);

		byte[] assinado;
		try (java.io.InputStream entrada = contexto.getArquivoAssinadoPDF()) {
			assinado = IOUtils.toByteArray(entrada);
		}
		assertEquals("Aprovado", integra(assinado, "Signature1").getReason());
		assertTrue(PdfTeste.temImagem(assinado));
		// The two phases together produce a single signature.
		assertEquals(1, new PdfReader(assinado).getAcroFields().getSignatureNames().size());
	}

	/** Um PDF com senha de abertura é recusado como protegido, em cada modo de assinar. */
	@Test
	void recusaPdfComSenhaDeAbertura() throws Exception {
		CifradorPDF cifrador = new CifradorPDF();
		// A default CifradorPermissao with both passwords gives a document that needs "leitura" to
		// open.
		cifrador.cifreMemoria(pdf(1), "leitura", "dono", new CifradorPermissao());
		byte[] comSenha = cifrador.getMemoriaCifrada();
		AssinadorPDF assinador = new AssinadorPDF(REPOSITORIO);
		assertThrows(ExcecaoDocumentoProtegido.class, () -> assina(assinador, comSenha, null));
		// The timestamping variant, given a local address and port 1, fails the same way.
		assertThrows(ExcecaoDocumentoProtegido.class, () -> assinador.assineCarimbeMem(comSenha, "r", "l", "c", ALIAS, SENHA, 1, "127.0.0.1", false, null));
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF();
		contexto.setArquivoOriginalPDF(comSenha);
		// A context holding only the protected file is enough for inicializarAssinatura to refuse
		// it.
		assertThrows(ExcecaoDocumentoProtegido.class, () -> assinador.inicializarAssinatura(contexto));
	}
}
