package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.x509.certificado.X509Certificado;

import java.security.PrivateKey;

/**
 * Assina a requisição de carimbo (CMS SignedData com o conteúdo anexado), o mesmo que AssinadorCMS.
 */
public final class d {

	/** @see AssinadorCMS#assinar(byte[], PrivateKey, X509Certificado) */
	public static byte[] a(byte[] dados, PrivateKey chavePrivada, X509Certificado certificado) throws Exception {
		return AssinadorCMS.assinar(dados, chavePrivada, certificado);
	}

	/** @see AssinadorCMS#assinar(byte[], PrivateKey, X509Certificado, String) */
	public static byte[] a(byte[] dados, PrivateKey chavePrivada, X509Certificado certificado, String provider) throws Exception {
		return AssinadorCMS.assinar(dados, chavePrivada, certificado, provider);
	}
}
