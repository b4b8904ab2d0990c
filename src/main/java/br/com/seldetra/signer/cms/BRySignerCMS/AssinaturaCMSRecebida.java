package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.signersdk.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signersdk.excecoes.ExcecaoAssinaturaInvalida;
import br.com.seldetra.signersdk.util.SignerUtil;

import java.io.IOException;
import java.security.cert.CertStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Assinatura CMS já existente, lida para receber um novo signatário (co-assinatura).
 * <p>
 * Expõe os certificados, as LCRs, o tipo e o conteúdo encapsulado e os signatários da assinatura.
 */
class AssinaturaCMSRecebida {

	/** Certificados contidos na assinatura. */
	Collection<X509Certificate> certificados;

	/** LCRs contidas na assinatura. */
	Collection<X509CRL> crls;

	/** A assinatura interpretada. */
	CMSSignedData assinatura;

	/** OID do tipo do conteúdo assinado (eContentType). */
	String oidConteudo;

	/** Conteúdo encapsulado, ou null quando a assinatura é destacada (detached). */
	byte[] conteudo;

	/** Signatários da assinatura. */
	SignerInformationStore signerInfos;

	/**
	 * Lê a assinatura do arquivo informado.
	 * 
	 * @param caminhoArquivo caminho do arquivo da assinatura
	 * @throws ExcecaoAssinaturaInvalida caso o arquivo não contenha uma assinatura CMS
	 * @throws ExcecaoArquivoVazio caso o arquivo esteja vazio
	 */
	AssinaturaCMSRecebida(String caminhoArquivo) throws ExcecaoAssinaturaInvalida, ExcecaoArquivoVazio, IOException {
		this(SignerUtil.lerArquivo(caminhoArquivo));
	}

	/**
	 * Interpreta a assinatura contida nos bytes informados.
	 * 
	 * @param cms assinatura CMS codificada em DER
	 * @throws ExcecaoAssinaturaInvalida caso os bytes não formem uma assinatura CMS
	 */
	@SuppressWarnings("unchecked")
	AssinaturaCMSRecebida(byte[] cms) throws ExcecaoAssinaturaInvalida {
		try {
			assinatura = new CMSSignedData(cms);
			CertStore certStore = assinatura.getCertificatesAndCRLs("Collection", BouncyCastleProvider.PROVIDER_NAME);
			certificados = (Collection<X509Certificate>) certStore.getCertificates(null);
			crls = (Collection<X509CRL>) certStore.getCRLs(null);
			oidConteudo = assinatura.getSignedContentTypeOID();
			conteudo = assinatura.getSignedContent() == null ? null : (byte[]) assinatura.getSignedContent().getContent();
			signerInfos = assinatura.getSignerInfos();
		} catch (Exception e) {
			throw new ExcecaoAssinaturaInvalida(e);
		}
	}
}
