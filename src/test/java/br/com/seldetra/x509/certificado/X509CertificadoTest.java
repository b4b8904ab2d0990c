/*
 * Builds a small test PKI once and checks the certificate classes against it. The PKI is a
 * self-signed root, a CA signed by that root, and a user certificate issued by the CA. The user
 * certificate carries a CRL distribution point and subject alternative names with ICP-Brasil
 * otherName fields. emitir fills the static certificates before any test runs, and every test only
 * reads them. The cache test changes a system property and puts its earlier value back in a
 * finally block.
 */
package br.com.seldetra.x509.certificado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testes.Pki;

class X509CertificadoTest {

	/**
	 * Subject of the CA, which is also the user certificate's issuer; the distinguished-name test
	 * compares it with variants that differ in case, spacing or attributes.
	 */
	private static final String DN_AC = "CN=AC Teste,OU=AC,O=ICP-Brasil,C=BR";

	/**
	 * Static so emitir can sign the CA with the root's private key and the user with the CA's;
	 * dadosDoResponsavelEmCertificadoDePessoaJuridica reuses chavesAc to issue another certificate
	 * under the same CA.
	 */
	private static KeyPair chavesRaiz = Pki.chaves(), chavesAc = Pki.chaves();
	private static X509Certificate raiz, ac, usuario;

	@BeforeAll
	static void emitir() {
		raiz = Pki.raiz("CN=Raiz Teste,O=ICP-Brasil,C=BR", chavesRaiz);
		// ac(true) makes this a CA certificate, which is why isEntidadeFinal is false for it in
		// the first test.
		ac = new Pki.Emissao(DN_AC, chavesAc.getPublic(), raiz, chavesRaiz.getPrivate()).ac(true).gerar();
		usuario = new Pki.Emissao("EMAILADDRESS=fulano@teste.br,CN=FULANO DE TAL:12345678909,OU=RFB e-CPF A1,OU=Presencial,O=ICP-Brasil,L=Macapa,ST=AP,C=BR",
				Pki.chaves().getPublic(), ac, chavesAc.getPrivate()).lcr("http://127.0.0.1/ac.crl")
				.extensao("2.5.29.17", false, icpBrasil(
						"2.16.76.1.3.1", "150319801234567890912345678901000000123456789SSP   AP",
						"2.16.76.1.3.3", "12345678000195",
						"2.16.76.1.3.5", "0123456789011230456MACAPA                AP",
						"2.16.76.1.3.6", "111222333444",
						"2.16.76.1.3.7", "000000000000",
						"2.16.76.1.4.2.1.1", "123456AP")).gerar();
	}

	/**
	 * Nome alternativo do titular com otherNames ICP-Brasil (OCTET STRING; o nome empresarial em
	 * UTF8String) e o e-mail fulano@teste.br.
	 */
	static GeneralNames icpBrasil(String... oidValor) {
		// One slot per OID/value pair plus two trailing slots for the company name and the e-mail;
		// the six pairs in emitir give 6 + 2 = 8 entries. An odd number of arguments makes
		// oidValor[i + 1] go out of bounds.
		ASN1Encodable[] nomes = new ASN1Encodable[oidValor.length / 2 + 2];
		for (int i = 0; i < oidValor.length; i += 2) {
			// Pair i/2 takes slot i/2, so the pairs keep their argument order ahead of the two
			// fixed entries.
			nomes[i / 2] = outroNome(oidValor[i], new DEROctetString(oidValor[i + 1].getBytes()));
		}
		// Added on every call, so the legal-entity certificate built with this helper also carries
		// the company name.
		nomes[nomes.length - 2] = outroNome("2.16.76.1.3.8", new DERUTF8String("Empresa de Teste Ltda"));
		nomes[nomes.length - 1] = new GeneralName(GeneralName.rfc822Name, "fulano@teste.br");
		return new GeneralNames(new DERSequence(nomes));
	}

	private static GeneralName outroNome(String oid, ASN1Encodable valor) {
		// Encodes otherName as SEQUENCE { OID, [0] EXPLICIT value }; the true argument makes the
		// tag explicit.
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new DERObjectIdentifier(oid), new DERTaggedObject(true, 0, valor) }));
	}

	@Test
	void leCertificadoDeArquivoEDeBytes(@TempDir Path dir) throws Exception {
		File arquivo = dir.resolve("usuario.cer").toFile();
		Files.write(arquivo.toPath(), usuario.getEncoded());
		// Reads the DER file through the path constructor, so this object comes from a different
		// parser than new X509Certificado(usuario).
		X509Certificado lido = new X509Certificado(arquivo.getPath());

		assertEquals(new X509Certificado(usuario), lido);
		// o certificado gerado é um objeto do BouncyCastle; o lido, do provider SUN
		assertEquals(1, new HashSet<X509Certificado>(Arrays.asList(lido, new X509Certificado(usuario), new X509Certificado(lido))).size());
		assertEquals("FULANO DE TAL:12345678909", lido.getAssuntoCN());
		// The expected text reverses the OU order written in the DN string given to Pki.Emissao;
		// values are joined with ", ".
		assertEquals("Presencial, RFB e-CPF A1", lido.getAssuntoOUFormatado(), "na ordem codificada");
		// Uppercase hex of the SHA-1 digest of the DER bytes.
		assertEquals(new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(usuario.getEncoded()))).toUpperCase(), lido.getHashCertificadoString());
		assertTrue(lido.isEntidadeFinal());
		assertFalse(lido.isAutoAssinado());
		assertTrue(new X509Certificado(raiz).isAutoAssinado());
		assertFalse(new X509Certificado(ac).isEntidadeFinal());
	}

	@Test
	void certificadoInexistenteOuInvalido(@TempDir Path dir) throws Exception {
		// A missing path and three arbitrary bytes raise two different exceptions.
		assertThrows(ExcecaoArquivoInexistente.class, () -> new X509Certificado(dir.resolve("nada.cer").toString()));
		assertThrows(ExcecaoCertificadoInvalido.class, () -> new X509Certificado(new byte[] { 1, 2, 3 }));
	}

	@Test
	void chavesDaAutoridadeEDaEntidadeEPontosDeLcr() {
		X509Certificado certificado = new X509Certificado(usuario);
		// The user's authority key identifier must equal the CA's own key identifier; the
		// self-signed root yields null.
		assertEquals(new X509Certificado(ac).getChaveDeEntidade(), certificado.getChaveDaAutoridade());
		assertNull(new X509Certificado(raiz).getChaveDaAutoridade());
		// The user certificate has a single distribution point, read by index 0; the root has
		// none, giving 0.
		assertEquals(1, certificado.getQuantidadePontosDeDistribuicaoLCR());
		assertEquals("http://127.0.0.1/ac.crl", certificado.getPontoDeDistribuicaoLCR(0));
		assertEquals(0, new X509Certificado(raiz).getQuantidadePontosDeDistribuicaoLCR());
	}

	@Test
	void nomeDistintoComparaPorAtributosEServeDeChaveComONumeroDeSerie() {
		// The user's issuer DN, parsed from the certificate.
		X509DistinguishedName doCertificado = new X509Certificado(usuario).getX509EmissorDN();
		// texto do BouncyCastle (ordem codificada: C primeiro) e texto com outras maiúsculas e espaços
		X509DistinguishedName doBC = new X509DistinguishedName(X500Name.getInstance(ac.getSubjectX500Principal().getEncoded()).toString());
		assertEquals(doCertificado, doBC);
		// Lowercase keys, a doubled space and a differently cased O value still compare equal.
		assertEquals(doCertificado, new X509DistinguishedName("cn=AC  teste, ou=AC, o=ICP-BRASIL, c=BR"));
		// Dropping the OU attribute makes the names differ, so every attribute takes part in
		// equality.
		assertNotEquals(doCertificado, new X509DistinguishedName("CN=AC Teste,O=ICP-Brasil,C=BR"));

		// EmissorSerial as a map key: equal DNs built from different texts must hash alike for the
		// lookup on 130 to hit.
		Map<EmissorSerial, String> mapa = new HashMap<EmissorSerial, String>();
		mapa.put(new EmissorSerial(doCertificado, usuario.getSerialNumber()), "usuario");
		assertEquals("usuario", mapa.get(new EmissorSerial(doBC, usuario.getSerialNumber())));
		// Same issuer with another serial number misses.
		assertNull(mapa.get(new EmissorSerial(doBC, BigInteger.ONE)));

		X509DistinguishedName assunto = new X509DistinguishedName(usuario.getSubjectX500Principal().getName());
		// The formatted CN drops the ":12345678909" suffix.
		assertEquals("FULANO DE TAL", assunto.getCNFormatado());
		assertEquals("fulano@teste.br", assunto.getE());
		assertEquals("ICP-Brasil", assunto.getO());
	}

	@Test
	void lerCamposIcpBrasil() throws Exception {
		X509CertificadoICPBrasil icp = new X509CertificadoICPBrasil(new X509Certificado(usuario), "fulano");
		assertEquals("fulano", icp.getAlias());
		// Parsed in the default time zone, the same way the expected birth date is built.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("15/03/1980"), icp.getDataNascimento());
		assertEquals("12345678909", icp.getCPF());
		assertEquals("12345678901", icp.getNIS());
		assertEquals("000000123456789", icp.getRG());
		assertEquals("SSP", icp.getOrgaoExpedidor());
		assertEquals("AP", icp.getUfOrgaoExpedidor());
		assertEquals("12345678000195", icp.getCNPJ());
		// From the 2.16.76.1.3.5 value: title 012345678901, zone 123, section 0456, city MACAPA
		// with trailing spaces trimmed, state AP.
		assertEquals("012345678901", icp.getTituloDeEleitor());
		assertEquals("123", icp.getZonaEleitoral());
		assertEquals("0456", icp.getSecaoEleitoral());
		assertEquals("MACAPA", icp.getMunicipioEleitoral());
		assertEquals("AP", icp.getUfEleitoral());
		assertEquals("111222333444", icp.getCEIPF());
		// The 2.16.76.1.3.7 value is twelve zeros, which is read as absent.
		assertNull(icp.getCEIPJ(), "campo só com zeros");
		assertEquals("Empresa de Teste Ltda", icp.getNomeEmpresarialPJ());
		assertEquals("123456AP", icp.getNumeroRegistroOAB());
		assertEquals("fulano@teste.br", icp.getEmail());
		assertEquals("FULANO DE TAL", icp.getAssuntoCNFormatado());
		assertEquals("AC", icp.getEmissorOUFormatado());
		// BigInteger.toString(16) gives lowercase hex without leading zeros.
		assertEquals(usuario.getSerialNumber().toString(16), icp.getNumeroSerialHexa());
		assertEquals(usuario.getNotBefore(), icp.getDataInicio());

		// The CA certificate has no subjectAltName or e-mail, so every ICP-Brasil getter returns
		// null; a null alias is accepted.
		X509CertificadoICPBrasil semCampos = new X509CertificadoICPBrasil(new X509Certificado(ac), null);
		assertNull(semCampos.getCPF());
		assertNull(semCampos.getDataNascimento());
		assertNull(semCampos.getUfEleitoral());
		assertNull(semCampos.getEmail());
	}

	@Test
	void dadosDoResponsavelEmCertificadoDePessoaJuridica() {
		// 2.16.76.1.3.4 holds the responsible person's data: date 01011970, CPF 98765432100, then
		// 26 zeros for NIS and RG. At 45 characters it stops before the issuing body and state
		// fields, and the all-zero NIS reads as null.
		X509Certificate pj = new Pki.Emissao("CN=EMPRESA:12345678000195", Pki.chaves().getPublic(), ac, chavesAc.getPrivate())
				.extensao("2.5.29.17", false, icpBrasil("2.16.76.1.3.4", "010119709876543210000000000000000000000000000")).gerar();
		X509CertificadoICPBrasil icp = new X509CertificadoICPBrasil(new X509Certificado(pj), "pj");
		assertEquals("98765432100", icp.getCPF());
		assertNull(icp.getNIS());
		assertNull(icp.getOrgaoExpedidor(), "campo curto, sem órgão e UF");
		assertNull(icp.getUfOrgaoExpedidor());
	}

	@Test
	void cachesAchamOEmissorPelaChaveDaAutoridade(@TempDir Path dir) throws Exception {
		// The in-memory cache finds the CA by the user's authority key identifier.
		CacheX509CertificadoEmMemoria memoria = new CacheX509CertificadoEmMemoria(Arrays.asList(new X509Certificado(raiz), new X509Certificado(ac)));
		assertEquals(new X509Certificado(ac), memoria.get(new X509Certificado(usuario).getChaveDaAutoridade()));

		Path origem = Files.createDirectory(dir.resolve("origem"));
		Files.write(origem.resolve("raiz.cer"), raiz.getEncoded());
		Files.write(origem.resolve("ac.der"), ac.getEncoded());
		// A non-certificate file in the source folder; a size of 2 shows it is skipped, while .cer
		// and .der files are both imported.
		Files.write(origem.resolve("leiame.txt"), "não é certificado".getBytes());
		// Saves the previous cache directory so the finally block can restore or clear it.
		String anterior = System.getProperty(CacheX509CertificadoEmArquivo.REPOSITORIO_CERTIFICADOS);
		System.setProperty(CacheX509CertificadoEmArquivo.REPOSITORIO_CERTIFICADOS, dir.resolve("cache").toString());
		try {
			CacheX509CertificadoEmArquivo arquivo = new CacheX509CertificadoEmArquivo();
			arquivo.importarCertificados(origem.toString());
			assertEquals(2, arquivo.size());
			String chaveAc = new X509Certificado(usuario).getChaveDaAutoridade();
			// A fresh instance is reading the same directory, which proves importarCertificados
			// wrote the certificates to disk.
			assertEquals(new X509Certificado(ac), new CacheX509CertificadoEmArquivo().get(chaveAc), "relido do diretório do cache");
		} finally {
			if (anterior == null) {
				System.clearProperty(CacheX509CertificadoEmArquivo.REPOSITORIO_CERTIFICADOS);
			} else {
				System.setProperty(CacheX509CertificadoEmArquivo.REPOSITORIO_CERTIFICADOS, anterior);
			}
		}
	}
}
