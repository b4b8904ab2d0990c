/*
 * Runs GerenciadorLPA, FabricaLPA, BaixadorDeLPA and BaseSDKUtils against a local HTTP server that
 * serves policy lists and policies built in this class. The lists come in DER form with a detached
 * CMS signature and in XML form with an enveloped XML signature. iniciar must run first: it points
 * the LPA and PA repository properties at a temporary folder, starts the server and sets the URL
 * property to its address. It also fills ARQUIVOS with every document and gives the singleton
 * manager a VerificadorCadeia that trusts only the generated AC. The singleton, the server,
 * ARQUIVOS and the PEDIDOS counter are shared by all tests, so cached results from one test can be
 * seen by another.
 */
package br.com.seldetra.signer.lpa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.lpa.cache.CacheLPAEmMemoria;
import br.com.seldetra.signer.politica.Perfil;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES;
import br.com.seldetra.signer.politica.ReferenciaCertificado;
import br.com.seldetra.signer.politica.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoCifragem;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import testes.Pki;

/**
 * Listas de políticas (LPA) e políticas de assinatura (PA) da ICP-Brasil, em DER e em XML, baixadas de um servidor em
 * 127.0.0.1 (apontado pela propriedade br.com.seldetra.signer.lpa.url), verificadas, guardadas no cache e consultadas.
 */
class GerenciadorLPATest {

	/**
	 * Policy identifiers: the approved and the revoked entry of the DER list, and the entry of the
	 * XML list; the policies and lists built below must carry the same values.
	 */
	private static final String OID_RB_23 = "2.16.76.1.7.1.1.2.3";
	private static final String OID_RB_22 = "2.16.76.1.7.1.1.2.2";
	private static final String OID_RB_23_XML = "2.16.76.1.7.1.6.2.3";
	/**
	 * The next-update time is cut to whole seconds so that its ISO text is exactly what lpaXml
	 * writes, letting baixaEVerificaLpaXml find and replace it in the signed XML.
	 */
	private static final String PROXIMA = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();

	/**
	 * A self-signed AC issues the list signer's certificate; the same AC is the chain verifier's
	 * only anchor and the trust point inside both policies.
	 */
	private static final KeyPair CHAVES_AC = Pki.chaves();
	private static final X509Certificate AC = Pki.raiz("CN=AC Politicas,O=Teste,C=BR", CHAVES_AC);
	private static final KeyPair CHAVES_LPA = Pki.chaves();
	private static final X509Certificate ASSINANTE_LPA = new Pki.Emissao("CN=Assinante LPA,O=Teste,C=BR", CHAVES_LPA.getPublic(), AC,
			CHAVES_AC.getPrivate()).gerar();

	@TempDir
	static Path repositorio;

	/**
	 * Maps request paths to response bodies. Tests put entries while the server reads them on its
	 * own thread, hence the concurrent map.
	 */
	private static final Map<String, byte[]> ARQUIVOS = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Counts every request the server receives, so a test can show that a second lookup was
	 * answered without a download.
	 */
	private static final AtomicInteger PEDIDOS = new AtomicInteger();
	private static HttpServer servidor;
	private static String base;
	private static VerificadorCadeia verificador;
	private static GerenciadorLPA gerenciador;

	@BeforeAll
	static void iniciar() throws Exception {
		// Both repository properties are set before GerenciadorLPA or any downloader is used, so
		// anything written to disk lands in the temporary folder.
		System.setProperty("br.com.seldetra.signer.lpa.repositorio", repositorio.resolve("lpa").toString());
		System.setProperty("br.com.seldetra.signer.pa.repositorio", repositorio.resolve("pa").toString());
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			PEDIDOS.incrementAndGet();
			byte[] arquivo = ARQUIVOS.get(troca.getRequestURI().getPath());
			// Unknown paths get 404 with no body (length -1); known paths get 200 with the exact
			// body length, and the body is written only in that case.
			troca.sendResponseHeaders(arquivo == null ? 404 : 200, arquivo == null ? -1 : arquivo.length);
			if (arquivo != null) troca.getResponseBody().write(arquivo);
			troca.close();
		});
		servidor.start();
		// The base URL ends with a slash, which the file names joined to it below rely on.
		base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
		System.setProperty("br.com.seldetra.signer.lpa.url", base);

		// The policy is built first because the list carries its SHA-256 digest. The DER list gets
		// its detached signature at a separate path, while the XML list carries its signature
		// inside itself.
		byte[] pa = politicaDer();
		ARQUIVOS.put("/PA_AD_RB_v2_3.der", pa);
		byte[] lpa = lpaDer(MessageDigest.getInstance("SHA-256").digest(pa), Pki.dias(7));
		ARQUIVOS.put("/LPAv2.der", lpa);
		ARQUIVOS.put("/LPAv2.p7s", assinarCms(lpa, CHAVES_LPA.getPrivate(), ASSINANTE_LPA));
		byte[] paXml = politicaXml().getBytes(UTF_8);
		ARQUIVOS.put("/PA_AD_RB_v2_3.xml", paXml);
		ARQUIVOS.put("/LPAv2.xml", assinarXml(lpaXml(MessageDigest.getInstance("SHA-256").digest(paXml))));

		verificador = new VerificadorCadeia();
		verificador.setConfiaveis(Collections.singletonList(new X509Certificado(AC)));
		// The verifier also gets a current CRL from AC, valid from a day ago to a week ahead; no
		// serial is passed, so the list signer is not revoked.
		verificador.addLCRs(Collections.singletonList(new X509LCR(Pki.lcr(AC, CHAVES_AC.getPrivate(), Pki.dias(-1), Pki.dias(7)))));
		gerenciador = GerenciadorLPA.getInstance();
		gerenciador.setVerificador(verificador);
	}

	@AfterAll
	static void parar() {
		servidor.stop(0);
	}

	@Test
	void baixaVerificaEGuardaLpaDer() throws Exception {
		// The first getLPA may download the list. The request count taken afterwards must not grow
		// on the second call, which shows that the equal result came from the cache. The file
		// checks below show that the list is saved under its name and the policy under its OID.
		LPA lpa = gerenciador.getLPA(Padrao.CAdES);
		// The signature is fetched apart from the list, as the detached DER list requires.
		assertTrue(FabricaLPA.getInstance().verificaAssinaturaLPA(lpa, gerenciador.getAssinaturaLPA(Padrao.CAdES)));
		int pedidos = PEDIDOS.get();
		assertEquals(lpa, gerenciador.getLPA(Padrao.CAdES));
		assertEquals(pedidos, PEDIDOS.get());
		assertTrue(Files.exists(repositorio.resolve("lpa").resolve("LPAv2.der")));
		assertTrue(Files.exists(repositorio.resolve("pa").resolve(OID_RB_23 + ".der")));

		// ADRB 2.2 has a revocation date in the list, so it is revoked and only ADRB 2.3 is
		// approved for the profile.
		assertTrue(lpa.getInformacoesPolitica(OID_RB_22).isRevogada());
		List<PoliticaAssinatura> aprovadas = lpa.getPoliticasAprovadas(Perfil.ADRB);
		assertEquals(1, aprovadas.size());
		PoliticaAssinatura pa = aprovadas.get(0);
		assertEquals(OID_RB_23, pa.getOid());
		// These values trace back to politicaDer: the AC trust point, sha256WithRSA as the
		// restricted algorithm, enumerated 0 read as verificarLCR, and FALSE for external signed
		// data read as attached.
		assertEquals(AC, pa.getRaizesConfiaveis().get(0).getCertificadoRaiz().getX509Certificate());
		assertEquals(AlgoritmoCifragem.SHA256_WITH_RSA_ENCRYPTION, pa.getAlgoritmosRestritos().get(0).getAlgoritmoCifragem());
		assertEquals(VerificacaoEstadoRevogacao.verificarLCR, pa.getRequisitoRevogacaoCertificado().getEntidadeFinal());
		assertTrue(pa.getIsAttached());
	}

	@Test
	void recusaAssinaturaAdulteradaOuForaDaCadeia() throws Exception {
		byte[] bytes = ARQUIVOS.get("/LPAv2.der");
		// The list is parsed with the shared verifier, and each check below passes a different
		// detached signature.
		LPA lpa = FabricaLPA.getInstance().gerarLPA(bytes, verificador, Padrao.CAdES);
		// The right signer over other bytes fails because the signed content does not match the
		// list.
		assertFalse(lpa.verificaAssinaturaLPA(assinarCms("outra lista".getBytes(), CHAVES_LPA.getPrivate(), ASSINANTE_LPA)));
		KeyPair chaves = Pki.chaves();
		// The right bytes signed by a self-signed certificate outside AC's chain also fail, so a
		// valid signature alone is not accepted.
		assertFalse(lpa.verificaAssinaturaLPA(assinarCms(bytes, chaves.getPrivate(), Pki.raiz("CN=Intruso,O=Teste,C=BR", chaves))));
	}

	@Test
	void recusaPoliticaComResumoDiferenteDoDaLista() throws Exception {
		// The list names a digest that differs from the one of the served policy, so building the
		// list throws ExcecaoLPA; this overload takes no verifier.
		byte[] lpa = lpaDer(new byte[32], Pki.dias(7));
		assertThrows(ExcecaoLPA.class, () -> FabricaLPA.getInstance().gerarLPA(lpa, Padrao.CAdES));
	}

	@Test
	void lpaExpiradaNoCacheEBaixadaDeNovo() throws Exception {
		// A private in-memory cache keeps this test apart from the singleton's cache. The same URL
		// first serves a list whose next update was yesterday and then the current list, and the
		// second download must not return the expired entry.
		BaixadorDeLPA baixador = new BaixadorDeLPA(new CacheLPAEmMemoria(), verificador);
		URL url = new URL(base + "LPAv2-expira.der");
		ARQUIVOS.put("/LPAv2-expira.der", lpaDer(MessageDigest.getInstance("SHA-256").digest(ARQUIVOS.get("/PA_AD_RB_v2_3.der")), Pki.dias(-1)));
		assertTrue(baixador.baixar(url, null).isExpirada());
		ARQUIVOS.put("/LPAv2-expira.der", ARQUIVOS.get("/LPAv2.der"));
		assertFalse(baixador.baixar(url, null).isExpirada());
	}

	@Test
	void baixaNoPadraoInformado() throws Exception {
		// o método antigo, sem endereço de assinatura, usa o padrão informado
		BaixadorDeLPA baixador = new BaixadorDeLPA(new CacheLPAEmMemoria(), verificador);
		// The list must come back with the standard that was passed in.
		assertEquals(Padrao.CAdES, baixador.baixar(Padrao.CAdES, new URL(base + "LPAv2.der")).getPadrao());
	}

	@Test
	void consultaPoliticasParaCertificado() throws Exception {
		// Version 2.3f finds ADRB 2.3 in the CAdES list; for 2.2f the list holds only a revoked
		// entry, and the lookup returns null.
		PoliticaAssinatura pa = BaseSDKUtils.getPoliticaAssinatura(Padrao.CAdES, Perfil.ADRB, 2.3f);
		assertEquals(OID_RB_23, pa.getOid());
		assertNull(BaseSDKUtils.getPoliticaAssinatura(Padrao.CAdES, Perfil.ADRB, 2.2f));

		X509Certificado titular = new X509Certificado(new Pki.Emissao("CN=Titular,O=Teste,C=BR", Pki.chaves().getPublic(), AC,
				CHAVES_AC.getPrivate()).gerar());
		// A holder issued by AC gets exactly the one approved policy, which trusts AC, while a
		// root unknown to every policy gets an empty list.
		assertEquals(Collections.singletonList(pa),
				BaseSDKUtils.getPoliticasParaCertificado(titular, new X509Certificado(AC), Perfil.ADRB, true, Padrao.CAdES));
		X509Certificado outraRaiz = new X509Certificado(Pki.raiz("CN=Outra AC,O=Teste,C=BR", Pki.chaves()));
		assertTrue(BaseSDKUtils.getPoliticasParaCertificado(titular, outraRaiz, Perfil.ADRB, true, Padrao.CAdES).isEmpty());
	}

	@Test
	void baixaEVerificaLpaXml() throws Exception {
		// The values trace back to politicaXml: ExternalSignedData true means not attached,
		// fullPath is the certificate reference, and eitherCheck is read as verificarPeloMenosUm.
		LPA lpa = gerenciador.getLPA(Padrao.XAdES);
		PoliticaAssinatura pa = lpa.getPoliticaAssinatura(OID_RB_23_XML);
		assertEquals(Perfil.ADRB, pa.getPerfil());
		assertFalse(pa.getIsAttached());
		assertEquals(ReferenciaCertificado.fullPath, pa.getReferenciaCertificado());
		assertEquals(VerificacaoEstadoRevogacao.verificarPeloMenosUm, pa.getRequisitoRevogacaoCertificado().getEntidadeFinal());
		assertEquals(AC, pa.getRaizesConfiaveis().get(0).getCertificadoRaiz().getX509Certificate());
		assertEquals(AlgoritmoCifragem.SHA256_WITH_RSA_ENCRYPTION, pa.getAlgoritmosRestritos().get(0).getAlgoritmoCifragem());
		assertTrue(FabricaLPA.getInstance().verificaAssinaturaLPA(lpa, gerenciador.getAssinaturaLPA(Padrao.XAdES)));

		// Changing the NextUpdate text alters bytes covered by the enveloped signature, so the
		// list still parses but its signature check on those bytes returns false.
		byte[] adulterada = new String(ARQUIVOS.get("/LPAv2.xml"), UTF_8).replace(PROXIMA, "2099-01-01T00:00:00Z").getBytes(UTF_8);
		assertFalse(FabricaLPA.getInstance().gerarLPA(adulterada, verificador, Padrao.XAdES).verificaAssinaturaLPA(adulterada));
	}

	/**
	 * Null elements are skipped, so an optional field such as a revocation date is left out by
	 * passing null.
	 */
	private static DERSequence seq(DEREncodable... elementos) {
		ASN1EncodableVector vetor = new ASN1EncodableVector();
		for (DEREncodable elemento : elementos) if (elemento != null) vetor.add(elemento);
		return new DERSequence(vetor);
	}

	private static AlgorithmIdentifier sha256() {
		return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
	}

	/** SignaturePolicy (RFC 3125) ADRB 2.3: conteúdo anexado, AC como âncora, LCR exigida, SHA256withRSA de 1024 bits. */
	private static byte[] politicaDer() throws Exception {
		// Signer rules: FALSE for external signed data (content attached), content type and
		// message digest as mandated signed attributes, and an empty set of mandated unsigned
		// attributes.
		DERSequence signatario = seq(DERBoolean.FALSE, seq(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.pkcs_9_at_messageDigest), seq());
		// Revocation requirements: enumerated 0 for the end certificate, and under tag [0] the
		// same value for CA certificates.
		DERSequence revogacao = seq(seq(new DEREnumerated(0)), new DERTaggedObject(0, seq(new DEREnumerated(0))));
		// Common rules in RFC 3125 tags: [0] signer and verifier rules, [1] signing-certificate
		// trust (AC as trust point, plus the revocation rules), and [4] an algorithm constraint of
		// sha256WithRSA with a 1024-bit minimum key.
		DERSequence regras = seq(new DERTaggedObject(0, seq(signatario, seq(seq()))),
				new DERTaggedObject(1, seq(seq(seq(ASN1Object.fromByteArray(AC.getEncoded()))), revogacao)),
				new DERTaggedObject(4, seq(new DERTaggedObject(0, seq(seq(PKCSObjectIdentifiers.sha256WithRSAEncryption, new DERInteger(1024)))))));
		// Policy info: the identifier, issue date, an empty issuer name, the field of application,
		// and a validation policy whose signing period starts a day ago, followed by the common
		// rules and empty commitment rules.
		DERSequence informacao = seq(new DERObjectIdentifier(OID_RB_23), new DERGeneralizedTime(Pki.dias(-1)), seq(), new DERUTF8String("Teste"),
				seq(seq(new DERGeneralizedTime(Pki.dias(-1))), regras, seq()));
		// The final sequence holds the hash algorithm, the info and its SHA-256 digest over the
		// info's DER bytes, so any change to the info must be rehashed.
		return seq(sha256(), informacao, new DEROctetString(MessageDigest.getInstance("SHA-256").digest(informacao.getEncoded()))).getEncoded();
	}

	/**
	 * Entry fields in order: name, field, a signing period from 30 days ago, an optional
	 * revocation date from yesterday (left out when not revoked), the OID, the download URI (base
	 * plus name), and the policy digest.
	 */
	private static DERSequence informacaoPolitica(String oid, boolean revogada, String nome, byte[] resumo) {
		return seq(new DERUTF8String(nome), new DERUTF8String("Teste"), seq(new DERGeneralizedTime(Pki.dias(-30))),
				revogada ? new DERGeneralizedTime(Pki.dias(-1)) : null, new DERObjectIdentifier(oid), new DERIA5String(base + nome),
				seq(sha256(), new DEROctetString(resumo)));
	}

	/** LPA v2 com a ADRB 2.3 (aprovada) e a ADRB 2.2 (revogada). */
	private static byte[] lpaDer(byte[] resumoPa, Date proxima) throws Exception {
		// Version 1 and two entries, the approved ADRB 2.3 and the revoked ADRB 2.2, then the
		// next-update time.
		return seq(new DERInteger(1), seq(informacaoPolitica(OID_RB_23, false, "PA_AD_RB_v2_3.der", resumoPa),
				informacaoPolitica(OID_RB_22, true, "PA_AD_RB_v2_2.der", new byte[32])), new DERGeneralizedTime(proxima)).getEncoded();
	}

	/**
	 * Makes a detached CMS (false) with SHA-256 that embeds only the signer's certificate, so the
	 * chain up to AC must come from the verifier's trust anchor.
	 */
	private static byte[] assinarCms(byte[] conteudo, PrivateKey chave, X509Certificate certificado) throws Exception {
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSigner(chave, certificado, CMSSignedDataGenerator.DIGEST_SHA256);
		gerador.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(Collections.singletonList(certificado))));
		return gerador.generate(new CMSProcessableByteArray(conteudo), false, "BC").getEncoded();
	}

	/**
	 * XML counterpart of the DER policy: external signed data true (not attached), fullPath
	 * certificate reference, AC in Base64 as trust point, eitherCheck revocation, and rsa-sha256
	 * with a 1024-bit minimum key.
	 */
	private static String politicaXml() throws Exception {
		return "<pa:SignaturePolicy xmlns:pa=\"http://iti.gov.br/PA#\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.3.2#\">"
				+ "<pa:SignPolicyDigestAlg Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><pa:SignPolicyInfo>"
				+ "<pa:SignPolicyIdentifier><XAdES:Identifier>urn:oid:" + OID_RB_23_XML + "</XAdES:Identifier></pa:SignPolicyIdentifier>"
				+ "<pa:DateOfIssue>2020-01-01T00:00:00Z</pa:DateOfIssue><pa:SignatureValidationPolicy>"
				+ "<pa:SigningPeriod><pa:NotBefore>2020-01-01T00:00:00Z</pa:NotBefore></pa:SigningPeriod><pa:CommonRules>"
				+ "<pa:SignerAndVeriferRules><pa:SignerRules><pa:ExternalSignedData>true</pa:ExternalSignedData>"
				+ "<pa:MandatedSignedQProperties><pa:QPropertyID>SigningCertificate</pa:QPropertyID></pa:MandatedSignedQProperties>"
				+ "<pa:MandatedCertificateRef>fullPath</pa:MandatedCertificateRef></pa:SignerRules></pa:SignerAndVeriferRules>"
				+ "<pa:SigningCertTrustCondition><pa:SignerTrustTrees><pa:CertificateTrustPoint><pa:TrustPoint>"
				+ Base64.getEncoder().encodeToString(AC.getEncoded()) + "</pa:TrustPoint></pa:CertificateTrustPoint></pa:SignerTrustTrees>"
				+ "<pa:SignerRevReq><pa:EndCertRevReq><pa:EnuRevReq>eitherCheck</pa:EnuRevReq></pa:EndCertRevReq></pa:SignerRevReq>"
				+ "</pa:SigningCertTrustCondition><pa:AlgorithmConstraintSet><pa:SignerAlgorithmConstraints><pa:AlgAndLength>"
				+ "<pa:AlgID>http://www.w3.org/2001/04/xmldsig-more#rsa-sha256</pa:AlgID><pa:MinKeyLength>1024</pa:MinKeyLength>"
				+ "</pa:AlgAndLength></pa:SignerAlgorithmConstraints></pa:AlgorithmConstraintSet></pa:CommonRules>"
				+ "</pa:SignatureValidationPolicy></pa:SignPolicyInfo></pa:SignaturePolicy>";
	}

	/**
	 * The list points to the XML policy through a URI under base, with the Base64 SHA-256 digest
	 * of the exact bytes served, and uses PROXIMA as its next update.
	 */
	private static String lpaXml(byte[] resumoPa) {
		return "<lpa:SignaturePolicyList xmlns:lpa=\"http://iti.gov.br/LPA#\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.3.2#\""
				+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><lpa:Policy><lpa:SigningPeriod><lpa:NotBefore>2020-01-01T00:00:00Z"
				+ "</lpa:NotBefore></lpa:SigningPeriod><lpa:PolicyID><XAdES:Identifier>urn:oid:" + OID_RB_23_XML + "</XAdES:Identifier>"
				+ "</lpa:PolicyID><lpa:PolicyURI>" + base + "PA_AD_RB_v2_3.xml</lpa:PolicyURI><lpa:PolicyDigest>"
				+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>"
				+ Base64.getEncoder().encodeToString(resumoPa) + "</ds:DigestValue></lpa:PolicyDigest></lpa:Policy>"
				+ "<lpa:NextUpdate>" + PROXIMA + "</lpa:NextUpdate></lpa:SignaturePolicyList>";
	}

	/** Assinatura XML envelopada (RSA-SHA256) pelo assinante da LPA, com o certificado em KeyInfo. */
	private static byte[] assinarXml(String xml) throws Exception {
		// The empty reference URI with the enveloped transform signs the whole document except the
		// Signature element itself, and the Signature is appended to the root element.
		Document documento = PoliticaAssinaturaXAdES.lerDocumento(xml.getBytes(UTF_8));
		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		Reference referencia = fabrica.newReference("", fabrica.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo informacao = fabrica.newSignedInfo(fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
				(C14NMethodParameterSpec) null), fabrica.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(referencia));
		KeyInfoFactory chaves = fabrica.getKeyInfoFactory();
		// KeyInfo carries ASSINANTE_LPA so that verification can find the signing certificate
		// inside the document.
		List<Object> dados = new ArrayList<Object>(Collections.singletonList(ASSINANTE_LPA));
		fabrica.newXMLSignature(informacao, chaves.newKeyInfo(Collections.singletonList(chaves.newX509Data(dados))))
				.sign(new DOMSignContext(CHAVES_LPA.getPrivate(), documento.getDocumentElement()));
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The document is serialized after signing, and these serialized bytes are what the server
		// returns and what the tampering test edits.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(saida));
		return saida.toByteArray();
	}
}
