/*
 * Tests SignerUtil on finished CMS byte arrays made by CmsTeste. It covers extracting content,
 * detaching and re-attaching it, merging signers, adding certificates and CRLs, and completing a
 * signature from a CRL cache. It also tests BaseSDKUtils building a signer's chain and CRL list
 * from candidate sets. Each output is reparsed with CMSSignedData so the test can count signers,
 * certificates and CRLs.
 */
package br.com.seldetra.signersdk.util;

import static br.com.seldetra.signersdk.signer.framework.CmsTeste.AC;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.ASSINANTE;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.CHAVES_OUTRO;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.LCR;
import static br.com.seldetra.signersdk.signer.framework.CmsTeste.OUTRO;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.signer.excecoes.ExcecaoCadeiaIncompleta;
import br.com.seldetra.signer.excecoes.ExcecaoListaRevogacaoIncompleta;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoAssinatura;
import br.com.seldetra.signersdk.excecoes.ExcecaoHashsDiferentes;
import br.com.seldetra.signersdk.signer.framework.AssinadorFramework;
import br.com.seldetra.signersdk.signer.framework.CmsTeste;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;

import testes.Pki;

/**
 * Operações sobre CMS prontos: extrair o conteúdo, destacar, anexar, unir assinaturas e acrescentar LCRs.
 */
class SignerUtilTest {

	private static final byte[] CONTEUDO = "conteudo assinado".getBytes();

	@Test
	void extraiDestacaAnexaEUne() throws Exception {
		byte[] attached = CmsTeste.assinar(CONTEUDO, true);
		// For an attached CMS, extrairConteudoCMS returns exactly the encapsulated bytes.
		assertArrayEquals(CONTEUDO, SignerUtil.extrairConteudoCMS(attached));

		// The result keeps the signature but drops the content, so it parses with a null signed
		// content.
		byte[] detached = SignerUtil.extrairAssinaturaCMS(attached);
		assertNull(new CMSSignedData(detached).getSignedContent());
		// Asking a detached CMS for its content is an error, not an empty result.
		assertThrows(ExcecaoConteudoAssinatura.class, () -> SignerUtil.extrairConteudoCMS(detached));
		// juntar re-attaches the content, so the round trip attached → detached → attached gives
		// back the original bytes.
		assertArrayEquals(CONTEUDO, SignerUtil.extrairConteudoCMS(SignerUtil.juntar(CONTEUDO, detached)));

		// Two attached signatures by different signers over the same content merge into one CMS
		// with both SignerInfos.
		byte[] unidas = SignerUtil.juntarAssinados(attached, CmsTeste.assinar(OUTRO, CHAVES_OUTRO.getPrivate(), CONTEUDO, true, null, null));
		assertEquals(2, new CMSSignedData(unidas).getSignerInfos().size());
		// Merging signatures over different content ("outro") fails with ExcecaoHashsDiferentes,
		// so the merge compares the signed hashes first.
		assertThrows(ExcecaoHashsDiferentes.class, () -> SignerUtil.juntarAssinados(attached, CmsTeste.assinar("outro".getBytes(), true)));
	}

	/** No modo de acréscimo as LCRs já presentes na assinatura são mantidas (a nova é de outra AC, ou não há nova). */
	@Test
	void acrescentaLcrMantendoAsExistentes() throws Exception {
		// Passing LCR makes the signature carry the AC certificate and one CRL.
		byte[] cms = CmsTeste.assinar(ASSINANTE, CHAVES.getPrivate(), CONTEUDO, true, LCR, null);
		KeyPair chaves = Pki.chaves();
		// The new CRL comes from a separate, freshly generated root and is valid from yesterday to
		// nine days ahead, so it cannot stand in for the existing one.
		X509LCR nova = new X509LCR(Pki.lcr(Pki.raiz("CN=Outra AC,O=Teste,C=BR", chaves), chaves.getPrivate(), Pki.dias(-1), Pki.dias(9)));
		byte[] acrescida = SignerUtil.addCadeiaCertificacaoLCR(cms, Collections.<X509Certificado>emptyList(), Collections.singletonList(nova));
		// Two CRLs: the one already in the signature plus the new one.
		assertEquals(2, new CMSSignedData(acrescida).getCRLs().getMatches(null).size());

		// Só certificados, sem LCRs novas: a LCR existente continua na assinatura
		acrescida = SignerUtil.addCadeiaCertificacaoLCR(cms, Collections.singletonList(new X509Certificado(OUTRO)), null);
		// A null CRL list leaves the existing CRL in place, so the count stays at 1.
		assertEquals(1, new CMSSignedData(acrescida).getCRLs().getMatches(null).size());
	}

	/** Com cache de LCRs e sem cache de certificados, a cadeia vem dos certificados da própria assinatura. */
	@Test
	void completaComCacheDeLcrsMantendoACadeiaDaAssinatura() throws Exception {
		AssinadorFramework assinador = new AssinadorFramework();
		assinador.setCadeia(new ArrayList<X509Certificado>(Collections.singletonList(new X509Certificado(AC))));
		ContextoAssinaturaCMSFramework contexto = CmsTeste.contexto(ASSINANTE, CONTEUDO);
		contexto.setAttached(true);
		// The chain is included but setIncluirLCRs is not called, so the signature carries two
		// certificates and no CRL.
		contexto.setIncluirCadeia(true);
		byte[] cms = CmsTeste.completar(contexto, assinador::inicializarAssinatura, assinador::finalizarAssinatura, CHAVES.getPrivate()).get(0);
		// Only the CRL cache is given; the other arguments are null. The two certificates must
		// therefore come from the signature itself, and the one CRL from the in-memory cache.
		CMSSignedData completa = new CMSSignedData(IOUtils.toByteArray(SignerUtil.completarAssinatura(new ByteArrayInputStream(cms), null,
				new CacheX509LCREmMemoria(Collections.singletonList(new X509LCR(LCR))), null)));
		assertEquals(2, completa.getCertificates().getMatches(null).size());
		assertEquals(1, completa.getCRLs().getMatches(null).size());
	}

	/** Cadeia (do signatário à raiz) e LCRs do signatário a partir dos certificados e LCRs que a assinatura traz. */
	@Test
	@SuppressWarnings("deprecation")
	void montaCadeiaELcrsDoSignatario() throws Exception {
		// The SID of the only signer of a plain attached signature.
		SignerId signatario = ((SignerInformation) new CMSSignedData(CmsTeste.assinar(CONTEUDO, true)).getSignerInfos().getSigners()
				.iterator().next()).getSID();
		X509Certificado assinante = new X509Certificado(ASSINANTE), ac = new X509Certificado(AC);
		// The candidates come in mixed order and include OUTRO, which is also issued by AC. The
		// chain still starts at the signer's SID, so OUTRO is left out.
		List<X509Certificado> cadeia = BaseSDKUtils.getCadeiaCertificacao(signatario, Arrays.asList(ac, new X509Certificado(OUTRO), assinante));
		// The chain is ordered from the signer up to the root.
		assertEquals(Arrays.asList(assinante, ac), cadeia);
		List<X509LCR> lcrs = Collections.singletonList(new X509LCR(LCR));
		// The only CRL offered is AC's, and it is the one returned for this chain.
		assertEquals(lcrs, BaseSDKUtils.getLCRs(cadeia, lcrs));

		// Without the AC certificate the chain cannot reach a root, which raises
		// ExcecaoCadeiaIncompleta.
		assertThrows(ExcecaoCadeiaIncompleta.class, () -> BaseSDKUtils.getCadeiaCertificacao(signatario, Arrays.asList(assinante)));
		// An empty CRL list for a chain that needs one raises ExcecaoListaRevogacaoIncompleta.
		assertThrows(ExcecaoListaRevogacaoIncompleta.class, () -> BaseSDKUtils.getLCRs(cadeia, Collections.<X509LCR>emptyList()));
	}
}
