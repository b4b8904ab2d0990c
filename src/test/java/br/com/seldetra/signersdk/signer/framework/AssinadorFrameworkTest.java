/*
 * Exercises AssinadorFramework through CmsTeste's two-phase flow. The first phase returns one
 * attribute block per content. The test signs each block with SHA256withRSA outside the signer.
 * The second phase turns those signatures into CMS streams. Every result is reparsed with
 * BouncyCastle's CMSSignedData, and each SignerInformation is checked against the certificate that
 * must have produced it, using signatarios and confere.
 */
package br.com.seldetra.signersdk.signer.framework;

import static br.com.seldetra.signersdk.signer.framework.CmsTeste.ASSINANTE;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES_OUTRO;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.LCR;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.OUTRO;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/**
 * Assinatura CMS em duas fases com chave externa: attached/detached, com cadeia e LCRs, co-assinatura e
 * contra-assinatura (o carimbo do tempo, em SignatureVerifierCMSTest). Os CMS gerados são conferidos pelo BouncyCastle.
 */
class AssinadorFrameworkTest {

	/**
	 * Built with the platform default charset, which is harmless because the same bytes are both
	 * signed and compared.
	 */
	private static final byte[] CONTEUDO = "conteudo assinado".getBytes();

	/**
	 * Copies the signers into an array and wraps it as a fixed-size list. The cast through List<?>
	 * gives the list its element type, which is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	static List<SignerInformation> signatarios(CMSSignedData cms) {
		return (List<SignerInformation>) (List<?>) Arrays.asList(cms.getSignerInfos().getSigners().toArray());
	}

	/**
	 * Builds a verifier from the certificate's public key. The result is true only when this
	 * signer's signature checks out against that key.
	 */
	static boolean confere(SignerInformation signatario, X509Certificate certificado) throws Exception {
		return signatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado));
	}

	/** Conteúdo maior que o limite em memória (100 KB) do FileHandler, para o attached passar pelo arquivo temporário. */
	@Test
	void assinaAttachedEDetached() throws Exception {
		// 300 KB is three times the in-memory limit.
		byte[] grande = new byte[300 * 1024];
		// A fixed seed keeps the large content the same on every run.
		new Random(1).nextBytes(grande);
		CMSSignedData attached = new CMSSignedData(CmsTeste.assinar(grande, true));
		// A byte-for-byte match shows that the content read back from the attached CMS was not cut
		// short on its way through the temporary file.
		assertArrayEquals(grande, (byte[]) attached.getSignedContent().getContent());
		assertTrue(confere(signatarios(attached).get(0), ASSINANTE));

		byte[] detached = CmsTeste.assinar(CONTEUDO, false);
		// A detached CMS carries no encapsulated content, so getSignedContent is null.
		assertNull(new CMSSignedData(detached).getSignedContent());
		// Verifying a detached signature needs the original bytes, supplied here as a
		// CMSProcessableByteArray.
		assertTrue(confere(signatarios(new CMSSignedData(new CMSProcessableByteArray(CONTEUDO), detached)).get(0), ASSINANTE));
	}

	@Test
	void incluiCadeiaELcrs() throws Exception {
		CMSSignedData cms = new CMSSignedData(CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, null));
		assertEquals(2, cms.getCertificates().getMatches(null).size());
		assertEquals(1, cms.getCRLs().getMatches(null).size());
	}

	@Test
	void coAssinaEContraAssina() throws Exception {
		AssinadorFramework assinador = new AssinadorFramework();
		// The context is for OUTRO, but its content is a CMS already signed by ASSINANTE. The new
		// signer is added on top of that signature.
		ContextoAssinaturaCMSFramework contexto = CmsTeste.contexto(OUTRO, CmsTeste.assinar(CONTEUDO, true));
		// The key must be OUTRO's, matching the context certificate. Otherwise the new signer
		// would not verify against OUTRO.
		byte[] coAssinado = CmsTeste.completar(contexto, assinador::inicializarCoAssinatura, assinador::finalizarCoAssinatura,
				CHAVES_OUTRO.getPrivate()).get(0);
		CMSSignedData cms = new CMSSignedData(coAssinado);
		assertArrayEquals(CONTEUDO, (byte[]) cms.getSignedContent().getContent());
		assertEquals(2, signatarios(cms).size());
		// Each signer's SID decides which certificate it is checked against.
		for (SignerInformation signatario : signatarios(cms))
			assertTrue(confere(signatario, signatario.getSID().match(ASSINANTE) ? ASSINANTE : OUTRO));

		// A new context over a newly made attached signature is used for the counter-signing
		// round.
		contexto = CmsTeste.contexto(OUTRO, CmsTeste.assinar(CONTEUDO, true));
		cms = new CMSSignedData(CmsTeste.completar(contexto, assinador::inicializarContraAssinatura,
				assinador::finalizarContraAssinatura, CHAVES_OUTRO.getPrivate()).get(0));
		// A counter-signature is not a top-level signer. It sits in the unsigned attributes of the
		// first signer and is reached through getCounterSignatures.
		SignerInformation contraAssinatura = (SignerInformation) signatarios(cms).get(0).getCounterSignatures().getSigners().iterator().next();
		assertTrue(confere(contraAssinatura, OUTRO));
	}

	/** Um lote de duas assinaturas do mesmo conteúdo é co-assinado: cada uma ganha o novo signatário. */
	@Test
	void coAssinaLoteDeDuasAssinaturas() throws Exception {
		AssinadorFramework assinador = new AssinadorFramework();
		// Two independent signatures of the same content give two attribute blocks, so completar
		// signs twice.
		ContextoAssinaturaCMSFramework contexto = CmsTeste.contexto(OUTRO, CmsTeste.assinar(CONTEUDO, true), CmsTeste.assinar(CONTEUDO, true));
		List<byte[]> coAssinados = CmsTeste.completar(contexto, assinador::inicializarCoAssinatura, assinador::finalizarCoAssinatura,
				CHAVES_OUTRO.getPrivate());
		// One co-signed output comes back for each input signature, in the same count.
		assertEquals(2, coAssinados.size());
		for (byte[] coAssinado : coAssinados) {
			List<SignerInformation> signatarios = signatarios(new CMSSignedData(coAssinado));
			assertEquals(2, signatarios.size());
			for (SignerInformation signatario : signatarios)
				assertTrue(confere(signatario, signatario.getSID().match(ASSINANTE) ? ASSINANTE : OUTRO));
		}
	}

	/** Um conteúdo que não pode ser lido é recusado, sem repetir o anterior. */
	@Test
	void conteudoIlegivelNaoRepeteOAnterior() {
		// The stream fails on the very first read.
		InputStream ilegivel = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("falha de leitura");
			}
		};
		// The exception comes from the constructor, so the contents are read when the context is
		// built. The readable stream is placed first so that the failure happens on the second
		// entry.
		assertThrows(IllegalArgumentException.class, () -> new ContextoAssinaturaCMSFramework(new X509Certificado(ASSINANTE),
				Arrays.asList(new ByteArrayInputStream(CONTEUDO), ilegivel)));
	}
}
