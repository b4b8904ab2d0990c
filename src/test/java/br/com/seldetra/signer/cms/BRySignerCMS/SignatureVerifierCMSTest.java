/*
 * Exercises VerificadorFramework on CMS signatures built by CmsTeste, or directly with Bouncy
 * Castle. Each test signs content and verifies it from a stream, a file or hexadecimal text in
 * memory, then reads status codes, signed attributes and certificates by signature index. The
 * verificador helper hands one list of wrapped certificates to both setConfiaveis and
 * setCertificados, so each root passed to it is both a trust anchor and an available chain
 * certificate. A result of 1 means success, and each negative code the tests expect is tied to one
 * failure case. Written files go to a per-test temporary folder.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import static br.com.seldetra.signersdk.signer.framework.CmsTeste.AC;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.ASSINANTE;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES_AC;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES_OUTRO;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.LCR;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.OUTRO;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.signer.framework.AssinadorFramework;
import br.com.seldetra.signersdk.signer.framework.CmsTeste;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.signersdk.signer.framework.VerificadorFramework;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.carimbo.ServidorCarimbo;
import testes.Pki;

/**
 * Verificação de CMS com o estado de cada assinatura, da cadeia e do carimbo do tempo, e extração do conteúdo.
 */
class SignatureVerifierCMSTest {

	private static final byte[] CONTEUDO = "conteudo assinado".getBytes();

	@TempDir
	Path pasta;

	/**
	 * Wraps each given certificate once and passes the same list object as trusted roots and as
	 * extra certificates, so the two settings always agree.
	 */
	private static VerificadorFramework verificador(X509Certificate... confiaveis) {
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		for (X509Certificate certificado : confiaveis) certificados.add(new X509Certificado(certificado));
		VerificadorFramework verificador = new VerificadorFramework();
		verificador.setConfiaveis(certificados);
		verificador.setCertificados(certificados);
		return verificador;
	}

	@Test
	void verificaAssinaturaComCadeiaELcr() throws Exception {
		VerificadorFramework verificador = verificador(AC);
		// In these calls the fourth argument true keeps the content inside the CMS, and false
		// leaves it detached, as the detached tests below rely on. LCR is embedded so revocation
		// can be checked, and the last null means no timestamp server is used.
		byte[] cms = CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, null);
		assertEquals(1, verificador.verificar(new ByteArrayInputStream(cms)));
		assertEquals(1, verificador.getCountAssinaturas());
		assertEquals(1, verificador.getStatusAssinatura(0));
		assertEquals(1, verificador.getStatusCadeia(0));
		// The CMS was made without a PDDE, so the timestamp status is -50105 while the signature
		// and the chain both report 1.
		assertEquals(-50105, verificador.getStatusCarimbo(0));
		// The file name and description are not arguments of this test; they come from what
		// CmsTeste.assinar puts into the signature.
		assertEquals("relatório.txt", verificador.getNomeArquivo(0));
		assertEquals("Aprovação", verificador.getDescricao(0));
		assertEquals(ASSINANTE, verificador.getCertificado(0).getX509Certificate());
	}

	@Test
	void reportaConteudoAdulterado() throws Exception {
		VerificadorFramework verificador = verificador(AC);
		byte[] cms = CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, false, LCR, null);
		// The CMS is detached, so the content is passed as a second stream; different bytes make
		// the overall result differ from 1 and the signature status -30111.
		assertNotEquals(1, verificador.verificar(new ByteArrayInputStream(cms), new ByteArrayInputStream("outro".getBytes())));
		assertEquals(-30111, verificador.getStatusAssinatura(0));
	}

	/** Sem raízes informadas valem as de BRyBaseSigner.properties, que não incluem a AC de teste. */
	@Test
	void reportaRaizNaoConfiavelECertificadoRevogado() throws Exception {
		// No setConfiaveis call is made here, unlike the helper, so the chain of an otherwise
		// valid signature is reported as -910.
		VerificadorFramework verificador = new VerificadorFramework();
		verificador.verificar(new ByteArrayInputStream(CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, null)));
		assertEquals(-910, verificador.getStatusCadeia(0));

		KeyPair chaves = Pki.chaves();
		// The serial is fixed so that the same number can be listed in the CRL built just below,
		// valid from a day ago to a week ahead. With the test AC trusted, the chain status becomes
		// -901.
		BigInteger serial = BigInteger.valueOf(4242);
		X509Certificate revogado = new Pki.Emissao("CN=Revogado,O=Teste,C=BR", chaves.getPublic(), AC, CHAVES_AC.getPrivate())
				.serial(serial).gerar();
		byte[] cms = CmsTeste.assinar(revogado, chaves.getPrivate(), CONTEUDO, true,
				Pki.lcr(AC, CHAVES_AC.getPrivate(), Pki.dias(-1), Pki.dias(7), serial), null);
		verificador = verificador(AC);
		assertNotEquals(1, verificador.verificar(new ByteArrayInputStream(cms)));
		assertEquals(-901, verificador.getStatusCadeia(0));
	}

	@Test
	void verificaCarimbo() throws Exception {
		// The local timestamp server's certificate is added to the trusted list so the stamp's own
		// chain can validate; finally stops the server even when an assertion fails.
		ServidorCarimbo servidor = new ServidorCarimbo(0, 0);
		try {
			PDDE pdde = new PDDE();
			// The PDDE is pointed at the loopback address and the port the server reports, and
			// CmsTeste.assinar uses it to obtain the stamp.
			pdde.setServidor("127.0.0.1:" + servidor.getPortaTcp());
			VerificadorFramework verificador = verificador(AC, servidor.getCertificado());
			assertEquals(1, verificador.verificar(new ByteArrayInputStream(
					CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, pdde))));
			assertEquals(1, verificador.getStatusCarimbo(0));
			// The single signature carries exactly one timestamp.
			assertEquals(1, verificador.getCarimbo(0).size());
		} finally {
			servidor.parar();
		}
	}

	/** Uma assinatura de conteúdo digestedData (o conteúdo é o próprio hash) é lida do arquivo e verificada. */
	@Test
	void verificaArquivoDigestedData() throws Exception {
		// The digest is computed first because it serves twice: as the encapsulated content and,
		// through the overridden attribute generator, as the signed message digest.
		final byte[] hash = MessageDigest.getInstance("SHA-256").digest(CONTEUDO);
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSigner(CHAVES.getPrivate(), ASSINANTE, CMSSignedDataGenerator.DIGEST_SHA256, new DefaultSignedAttributeTableGenerator() {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public AttributeTable getAttributes(Map parametros) {
				// The incoming parameters are copied before DIGEST is replaced, so the generator's
				// own map is left as it was; super then builds the standard signed attributes
				// around this value.
				Map comHash = new HashMap(parametros);
				comHash.put(CMSAttributeTableGenerator.DIGEST, hash);
				return super.getAttributes(comHash);
			}
		}, null);
		// The signer, the AC and the CRL are embedded, so the helper's trust in AC is enough to
		// validate the chain without other sources.
		gerador.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(ASSINANTE, AC, LCR))));
		// The digestedData identifier is given as the content type, and true encapsulates the
		// content, so the signed content is the hash itself rather than CONTEUDO.
		byte[] cms = gerador.generate(PKCSObjectIdentifiers.digestedData.getId(), new CMSProcessableByteArray(hash), true, "BC").getEncoded();
		Path arquivo = Files.write(pasta.resolve("hash.p7s"), cms);
		assertEquals(1, verificador(AC).verifiqueAssinatura(arquivo.toString()));
	}

	@Test
	void extraiDocumentoComONomeAssinado() throws Exception {
		Path arquivo = Files.write(pasta.resolve("assinado.p7s"), CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, null));
		// The content is written into the folder under the name carried in the signature, which is
		// why relatório.txt is read back rather than a name derived from assinado.p7s.
		assertEquals(1, verificador(AC).extrairDocumento(arquivo.toString(), pasta.toString(), true, false));
		assertArrayEquals(CONTEUDO, Files.readAllBytes(pasta.resolve("relatório.txt")));

		// Assinatura detached não traz o documento
		arquivo = Files.write(pasta.resolve("detached.p7s"), CmsTeste.assinar(CONTEUDO, false));
		// A detached signature has no content to extract, so extraction returns -30123 instead of
		// 1.
		assertEquals(-30123, verificador(AC).extrairDocumento(arquivo.toString(), pasta.toString(), false, true));
	}

	/** Verificação completa detached em memória no formato padrão (hexadecimal), com hash e assinatura em hexa. */
	@Test
	void completaAssinaturaDetachedEmHexa() throws Exception {
		byte[] cms = CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, false, LCR, null);
		// Both the digest and the CMS are given as lowercase hexadecimal text, the form Bouncy
		// Castle's Hex.encode produces.
		String hash = new String(Hex.encode(MessageDigest.getInstance("SHA-256").digest(CONTEUDO)));
		assertEquals(1, verificador(AC).verifiqueCompletaAssinaturaMemDetached(hash, Hex.encode(cms)));
	}

	/** A partir de 2050 o signing-time é GeneralizedTime, e a data continua sendo lida. */
	@Test
	void leDataDeAssinaturaEmGeneralizedTime() throws Exception {
		ContextoAssinaturaCMSFramework contexto = CmsTeste.contexto(ASSINANTE, CONTEUDO);
		// The year 2051 lies past the UTCTime range (1950 to 2049), so this date cannot be written
		// as UTCTime.
		Date data = new GregorianCalendar(2051, Calendar.MARCH, 1).getTime();
		contexto.setDataAssinatura(data);
		AssinadorFramework assinador = new AssinadorFramework();
		// completar runs the two-step inicializar/finalizar flow with the private key and returns
		// a list, from which the first CMS is taken.
		byte[] cms = CmsTeste.completar(contexto, assinador::inicializarAssinatura, assinador::finalizarAssinatura, CHAVES.getPrivate()).get(0);
		VerificadorFramework verificador = verificador(AC);
		verificador.verificar(new ByteArrayInputStream(cms));
		assertEquals(data, verificador.getDataAssinatura(0));
	}

	/** Sem a LCR do emissor a revogação fica indefinida (-711), na assinatura e na contra-assinatura. */
	@Test
	void reportaRevogacaoIndefinida() throws Exception {
		AssinadorFramework assinador = new AssinadorFramework();
		// The context wraps an attached CMS signed by ASSINANTE and counter-signs it with OUTRO.
		byte[] cms = CmsTeste.completar(CmsTeste.contexto(OUTRO, CmsTeste.assinar(CONTEUDO, true)), assinador::inicializarContraAssinatura,
				assinador::finalizarContraAssinatura, CHAVES_OUTRO.getPrivate()).get(0);
		// The same bytes are checked from a file and from a stream, so both entry points must
		// report the same code.
		assertEquals(-711, verificador(AC).verifiqueAssinatura(Files.write(pasta.resolve("contra.p7s"), cms).toString()));
		assertEquals(-711, verificador(AC).verificar(new ByteArrayInputStream(cms)));
	}

	/** As LCRs das duas ACs do repositório de teste vêm da pasta de LCRs, pareadas pela cadeia em ordem. */
	@Test
	void carregaLcrsDaPasta() throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new FileInputStream("stubs/repositorio/MY/fulano.p12"), "1234".toCharArray());
		Certificate[] cadeia = p12.getCertificateChain("fulano");
		// The CMS carries no CRL (null), so revocation data for both CAs must come from the LCR
		// folder set below.
		byte[] cms = CmsTeste.assinar((X509Certificate) cadeia[0], (PrivateKey) p12.getKey("fulano", "1234".toCharArray()), CONTEUDO, true, null, null);
		String arquivo = Files.write(pasta.resolve("fulano.p7s"), cms).toString();
		// A fresh verifier is built on each pass, so the file path (first pass) and the stream
		// path (second pass) each load the CRLs on their own.
		for (int i = 0; i < 2; i++) {
			VerificadorFramework verificador = verificador((X509Certificate) cadeia[2]);
			verificador.setCaminhoLCRsCadeiaCertificacao("stubs/repositorio/LCR", "stubs/repositorio/CA");
			// This replaces the list set by the helper with both CAs in chain order, the order the
			// CRLs from the folder are paired against.
			verificador.setCertificados(Arrays.asList(new X509Certificado(cadeia[1]), new X509Certificado(cadeia[2])));
			assertEquals(1, i == 0 ? verificador.verifiqueAssinatura(arquivo) : verificador.verificar(new ByteArrayInputStream(cms)));
		}
	}
}
