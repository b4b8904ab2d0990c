package br.com.seldetra.x509.util;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe que é utilizada para identificar o algoritmo de cifragem utilizado na criptografia.
 */
public enum AlgoritmoCifragem {

	/**
	 * Algoritmo de cifragem Padrão do RSA.
	 */
	RSA_ENCRYPTION(null, PKCSObjectIdentifiers.rsaEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-md5"),
	/**
	 * Assinatura de cifragem RSA com hash SHA1.
	 */
	SHA1_WITH_RSA_ENCRYPTION(AlgoritmoHash.SHA1, PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
	/**
	 * Assinatura de cifragem RSA com hash SHA224.
	 */
	SHA224_WITH_RSA_ENCRYPTION(AlgoritmoHash.SHA224, PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224"),
	/**
	 * Assinatura de cifragem RSA com hash SHA256.
	 */
	SHA256_WITH_RSA_ENCRYPTION(AlgoritmoHash.SHA256, PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
	/**
	 * Assinatura de cifragem RSA com hash SHA384.
	 */
	SHA384_WITH_RSA_ENCRYPTION(AlgoritmoHash.SHA384, PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
	/**
	 * Assinatura de cifragem RSA com hash SHA512.
	 */
	SHA512_WITH_RSA_ENCRYPTION(AlgoritmoHash.SHA512, PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
	/**
	 * Assinatura de cifragem ECDSA com hash SHA1.
	 */
	SHA1_WITH_ECDSA_ENCRYPTION(AlgoritmoHash.SHA1, "1.2.840.10045.4.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"),
	/**
	 * Assinatura de cifragem ECDSA com hash SHA224.
	 */
	SHA224_WITH_ECDSA_ENCRYPTION(AlgoritmoHash.SHA224, "1.2.840.10045.4.3.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224"),
	/**
	 * Assinatura de cifragem ECDSA com hash SHA256.
	 */
	SHA256_WITH_ECDSA_ENCRYPTION(AlgoritmoHash.SHA256, "1.2.840.10045.4.3.2", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"),
	/**
	 * Assinatura de cifragem ECDSA com hash SHA384.
	 */
	SHA384_WITH_ECDSA_ENCRYPTION(AlgoritmoHash.SHA384, "1.2.840.10045.4.3.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"),
	/**
	 * Assinatura de cifragem ECDSA com hash SHA512.
	 */
	SHA512_WITH_ECDSA_ENCRYPTION(AlgoritmoHash.SHA512, "1.2.840.10045.4.3.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

	/**
	 * Every constant has a distinct OID and URI, which the lookup methods rely on to find it.
	 */
	private String oid;

	private AlgoritmoHash algoritmoHash;

	private String uriXml;

	/**
	 * Arguments come in the order hash, OID, URI, unlike the field declarations.
	 */
	private AlgoritmoCifragem(AlgoritmoHash algoritmoHash, String oid, String uriXml) {
		this.algoritmoHash = algoritmoHash;
		this.oid = oid;
		this.uriXml = uriXml;
	}

	/**
	 * Obtém o oid do algoritmo de cifragem
	 * 
	 * @return OID
	 */
	public final String getOid() {
		return this.oid;
	}

	/**
	 * Obtém a URI deste algoritmo de cifragem
	 * 
	 * @return URI
	 */
	public final String getUriXml() {
		return uriXml;
	}

	/**
	 * Obtém o algoritmo de hash que compõe este algoritmo de cifragem
	 * 
	 * @return algoritmo do hash
	 */
	public final AlgoritmoHash getAlgoritmoHash() {
		// This is null for RSA_ENCRYPTION, which has no hash.
		return this.algoritmoHash;
	}

	/**
	 * Obtém o algoritmo de cifragem através do OID
	 * 
	 * @param oid
	 *            OID para obter o algoritmo
	 * @return Algoritmo de cifragem
	 */
	public static AlgoritmoCifragem getAlgoritmo(String oid) {
		AlgoritmoCifragem[] valores = AlgoritmoCifragem.values();
		for (AlgoritmoCifragem valor : valores) {
			// The comparison is made on the constant, so a null or unknown OID returns null
			// instead of throwing. The first matching constant is returned.
			if (valor.getOid().equals(oid)) {
				return valor;
			}
		}
		return null;
	}

	/**
	 * Obtém o algoritmo da cifragem através da URI
	 * 
	 * @param uri
	 *            URI da cifragem
	 * @return algoritmo da cifragem
	 */
	public static AlgoritmoCifragem getAlgoritmoDoURI(String uri) {
		AlgoritmoCifragem[] valores = AlgoritmoCifragem.values();
		for (AlgoritmoCifragem valor : valores) {
			// Same rule as getAlgoritmo: a null or unknown URI returns null.
			if (valor.getUriXml().equals(uri)) {
				return valor;
			}
		}
		return null;
	}

	/**
	 * Obtém o nome descritivo do algoritmo de cifragem com base no nome do algoritmo de assinatura
	 */
	public static String getNome(String nomeAlgoritmoAssinatura) {
		// This only builds the message key; for "SHA256withRSA" the key is
		// "x509.algoritmo.SHA256withRSA". The name is not checked against the constants.
		return Mensagens.getInstance().getString("x509.algoritmo." + nomeAlgoritmoAssinatura);
	}
}
