/*
 * Checks VerificadorCadeia on a root → AC → user chain. A helper builds a verifier with revocation
 * checking on, the AC and root as known certificates, one trusted certificate, the root CRL and,
 * optionally, the AC CRL. Each test varies one input: the user's validity, the issuing key, the AC
 * CRL's revocations or dates, the AC's own revocation, or the ICP-Brasil subject fields. Results
 * are read as StatusCertificadoEnum values of the end entity or of a chain position. One test lets
 * a BaixadorDeLCR fetch the CRLs from a local server instead.
 */
package br.com.seldetra.x509.cadeia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.ServidorArquivos;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.jupiter.api.Test;

import testes.Pki;

/**
 * Verificação da cadeia raiz → AC → usuário numa data, com as LCRs da raiz e da AC.
 */
class VerificadorCadeiaTest {

	/**
	 * Shared by every user certificate and by the CRLs that revoke it, so a CRL listing this
	 * serial revokes the user.
	 */
	private static final BigInteger SERIAL_USUARIO = BigInteger.valueOf(4242);

	private final KeyPair chavesRaiz = Pki.chaves();

	private final X509Certificate raiz = Pki.raiz("CN=Raiz Verificador", chavesRaiz);

	private final KeyPair chavesAc = Pki.chaves();

	private final X509Certificate ac = new Pki.Emissao("CN=AC Verificador", chavesAc.getPublic(), raiz, chavesRaiz.getPrivate()).ac(true).gerar();

	/**
	 * Both CRLs run from yesterday to a week ahead, so they are current when checked against new
	 * Date().
	 */
	private final X509CRL lcrRaiz = Pki.lcr(raiz, chavesRaiz.getPrivate(), Pki.dias(-1), Pki.dias(7));

	private final X509CRL lcrAc = Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-1), Pki.dias(7));

	@Test
	void certificadoForaDaValidade() throws Exception {
		// A validity window entirely in the past gives EXPIRADO. One entirely in the future gives
		// AINDA_NAO_VALIDO.
		assertEquals(StatusCertificadoEnum.CERTIFICADO_EXPIRADO, estado(usuario().validade(Pki.dias(-9), Pki.dias(-2)), lcrAc, raiz));
		assertEquals(StatusCertificadoEnum.CERTIFICADO_AINDA_NAO_VALIDO, estado(usuario().validade(Pki.dias(2), Pki.dias(9)), lcrAc, raiz));
	}

	@Test
	void assinaturaInvalida() throws Exception {
		// The certificate names ac as issuer but is signed with an unrelated random key, so the
		// issuer's signature cannot verify.
		Pki.Emissao falsificado = new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, Pki.chaves().getPrivate());

		assertEquals(StatusCertificadoEnum.CERTIFICADO_ASSINATURA_INVALIDA, estado(falsificado, lcrAc, raiz));
	}

	@Test
	void revogacao() throws Exception {
		long agora = System.currentTimeMillis();
		// Issued one hour ago (3,600,000 ms) and listing the user's serial.
		X509CRL revogando = Pki.lcr(ac, chavesAc.getPrivate(), new Date(agora - 3600000L), Pki.dias(7), SERIAL_USUARIO);
		// The validity of this CRL ended two days ago.
		X509CRL vencida = Pki.lcr(ac, chavesAc.getPrivate(), Pki.dias(-9), Pki.dias(-2));

		assertEquals(StatusCertificadoEnum.CERTIFICADO_REVOGADO, estado(usuario(), revogando, raiz));
		// An expired AC CRL gives an undetermined revocation state, not VALIDO.
		assertEquals(StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO, estado(usuario(), vencida, raiz));
		// The same revoking CRL checked at a date two hours back (7,200,000 ms), before its
		// one-hour-old issue time, yields VALIDO.
		assertEquals(StatusCertificadoEnum.CERTIFICADO_VALIDO, verificarEm(usuario(), revogando, new Date(agora - 7200000L)));
		// With revocation checking on and no AC CRL, verification throws ExcecaoLCRNaoDefinida
		// instead of returning a status.
		assertThrows(ExcecaoLCRNaoDefinida.class, () -> verificar(usuario(), null, raiz));
	}

	@Test
	void problemaDaACMarcaACadeiaInvalida() throws Exception {
		// A root CRL that revokes the AC itself.
		X509CRL acRevogada = Pki.lcr(raiz, chavesRaiz.getPrivate(), Pki.dias(-1), Pki.dias(7), ac.getSerialNumber());
		VerificadorCadeia verificador = verificador(lcrAc, raiz);
		verificador.setLcrs(Arrays.asList(new X509LCR(lcrAc), new X509LCR(acRevogada)));
		StatusCadeia status = verificador.verificarCadeia(new X509Certificado(usuario().gerar()), new Date());

		// The user's own certificate is fine, but the end entity is marked invalid because chain
		// position 1, the AC, is revoked.
		assertEquals(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA, status.getStatusEntidadeFinal().getStatusCertificado());
		assertEquals(StatusCertificadoEnum.CERTIFICADO_REVOGADO, status.getStatus().get(1).getStatusCertificado());
		// After the known certificates are cleared, the AC can no longer be found and the chain is
		// incomplete.
		verificador.resetCertificados();
		assertEquals(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INCOMPLETA,
				verificador.verificarCadeia(new X509Certificado(usuario().gerar()), new Date()).getStatusEntidadeFinal().getStatusCertificado());
	}

	@Test
	void varianteICPBrasilExigeOsCamposDoTitular() throws Exception {
		// Builds a Subject Alternative Name otherName holding this OID and an explicitly tagged
		// octet string.
		ASN1EncodableVector outroNome = new ASN1EncodableVector();
		outroNome.add(new DERObjectIdentifier("2.16.76.1.3.1"));
		outroNome.add(new DERTaggedObject(true, 0, new DEROctetString("01011980123456789010".getBytes("US-ASCII"))));
		GeneralNames campos = new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(outroNome)));
		X509Certificado comCampos = new X509Certificado(usuario().extensao(X509Extensions.SubjectAlternativeName.getId(), false, campos).gerar());

		assertEquals(StatusCertificadoEnum.CERTIFICADO_VALIDO,
				verificador(lcrAc, raiz).verificarCadeiaICPBrasil(comCampos, new Date()).getStatusEntidadeFinal().getStatusCertificado());
		// The same check on a certificate without that field gives
		// CERTIFICADO_SEM_CAMPO_ICP_BRASIL.
		assertEquals(StatusCertificadoEnum.CERTIFICADO_SEM_CAMPO_ICP_BRASIL, verificador(lcrAc, raiz)
				.verificarCadeiaICPBrasil(new X509Certificado(usuario().gerar()), new Date()).getStatusEntidadeFinal().getStatusCertificado());
	}

	@Test
	void baixaAsLCRsPeloBaixador() throws Exception {
		try (ServidorArquivos servidor = new ServidorArquivos()) {
			// Same key and name as the field ac, reissued with a CRL URL that serves the root's
			// CRL.
			X509Certificate acComLcr = new Pki.Emissao("CN=AC Verificador", chavesAc.getPublic(), raiz, chavesRaiz.getPrivate()).ac(true)
					.lcr(servidor.publicar("/raiz.crl", lcrRaiz.getEncoded())).gerar();
			X509Certificado usuario = new X509Certificado(new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), acComLcr, chavesAc.getPrivate())
					.serial(SERIAL_USUARIO).lcr(servidor.publicar("/ac.crl", lcrAc.getEncoded())).gerar());
			VerificadorCadeia verificador = new VerificadorCadeia();
			verificador.addCertificados(Arrays.asList(new X509Certificado(acComLcr), new X509Certificado(raiz)));
			// Here the trusted certificates are given as upper-cased hash strings rather than
			// certificates.
			verificador.setConfiaveis(new String[] { new X509Certificado(raiz).getHashCertificadoString().toUpperCase() });
			// No CRLs are added, so both CRLs must be fetched by the downloader from the URLs in
			// the certificates.
			verificador.setBaixador(new BaixadorDeLCR());
			verificador.setEntidadeFinal(usuario);

			assertEquals(StatusCertificadoEnum.CERTIFICADO_VALIDO, verificador.verificarCadeia(new Date()).getStatusEntidadeFinal().getStatusCertificado());
			// The AC's CRL is requested exactly once during the check.
			assertEquals(1, servidor.pedidos("/ac.crl"));
		}
	}

	private Pki.Emissao usuario() {
		// Each call makes a new key pair but always the same serial.
		return new Pki.Emissao("CN=Usuario", Pki.chaves().getPublic(), ac, chavesAc.getPrivate()).serial(SERIAL_USUARIO);
	}

	private StatusCertificadoEnum estado(Pki.Emissao usuario, X509CRL lcrDaAc, X509Certificate confiavel) throws Exception {
		return verificar(usuario, lcrDaAc, confiavel).getStatusEntidadeFinal().getStatusCertificado();
	}

	private StatusCertificadoEnum verificarEm(Pki.Emissao usuario, X509CRL lcrDaAc, Date data) throws Exception {
		return verificador(lcrDaAc, raiz).verificarCadeia(new X509Certificado(usuario.gerar()), data).getStatusEntidadeFinal().getStatusCertificado();
	}

	private StatusCadeia verificar(Pki.Emissao usuario, X509CRL lcrDaAc, X509Certificate confiavel) throws Exception {
		return verificador(lcrDaAc, confiavel).verificarCadeia(new X509Certificado(usuario.gerar()), new Date());
	}

	/**
	 * The root CRL is always added. A null lcrDaAc leaves the AC without any CRL.
	 */
	private VerificadorCadeia verificador(X509CRL lcrDaAc, X509Certificate confiavel) throws Exception {
		VerificadorCadeia verificador = new VerificadorCadeia();
		verificador.setValidarRevogacao(true);
		verificador.addCertificados(Arrays.asList(new X509Certificado(ac), new X509Certificado(raiz)));
		verificador.setConfiaveis(Collections.singletonList(new X509Certificado(confiavel)));
		List<X509LCR> lcrs = new ArrayList<X509LCR>();
		lcrs.add(new X509LCR(lcrRaiz));
		if (lcrDaAc != null) {
			lcrs.add(new X509LCR(lcrDaAc));
		}
		verificador.addLCRs(lcrs);
		return verificador;
	}
}
