package br.com.seldetra.x509.util;

import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 *
 * Enumerador que permite ao usuário obter o algoritmo de hash para calcular o hash,
 * seja para informar qual o algoritmo usar utilizando o enumerador, seja para obter
 * o oid deste algoritmo para declarar ao PKI do java
 * 
 */
public enum AlgoritmoHash {
	/**
	 * Cria o algoritmo de hash usando o MD5
	 */
	MD5(CMSSignedDataGenerator.DIGEST_MD5, "http://www.w3.org/2001/04/xmldsig-more#md5"),
	/**
	 * Cria o algoritmo de hash usando o SHA1
	 */
	SHA1(CMSSignedDataGenerator.DIGEST_SHA1, "http://www.w3.org/2000/09/xmldsig#sha1"),
	/**
	 * Cria o algoritmo de hash usando o SHA224
	 */
	SHA224(CMSSignedDataGenerator.DIGEST_SHA224, "http://www.w3.org/2001/04/xmldsig-more#sha224"),
	/**
	 * Cria o algoritmo de hash usando o SHA256
	 */
	SHA256(CMSSignedDataGenerator.DIGEST_SHA256, "http://www.w3.org/2001/04/xmlenc#sha256"),
	/**
	 * Cria o algoritmo de hash usando o SHA384
	 */
	SHA384(CMSSignedDataGenerator.DIGEST_SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384"),
	/**
	 * Cria o algoritmo de hash usando o SHA512
	 */
	SHA512(CMSSignedDataGenerator.DIGEST_SHA512, "http://www.w3.org/2001/04/xmlenc#sha512"),
	/**
	 * Cria o algoritmo de hash usando o RIPEMD160
	 */
	RIPEMD160(CMSSignedDataGenerator.DIGEST_RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160");

	/**
	 * Taken from the CMSSignedDataGenerator digest constants.
	 */
	private String oid;

	private String uriXml;

	/**
	 * Cria um algoritmo de hash, obtendo o OID deste hash para referência no mapeamento
	 * 
	 * @param oid OID do algoritmo de hash
	 * @param uriXml URI do algoritmo de hash usada em XML
	 */
	private AlgoritmoHash(String oid, String uriXml) {
		this.oid = oid;
		this.uriXml = uriXml;
	}

	/**
	 * Obtém a URI, utilizada na geração de XML, para referenciar o algoritmo de hash.
	 * 
	 * @return URI do algoritmo de hash
	 */
	public final String getUriXml() {
		return uriXml;
	}

	/**
	 * Obtém o Object Identifier que identifica este algoritmo na pki do java
	 * 
	 * @return OID
	 */
	public final String getOid() {
		return oid;
	}

	/**
	 * Obtém o algoritmo de hash através do OID associado.
	 * 
	 * @param oid OID para obter o algoritmo
	 * @return Algoritmo de hash
	 */
	public static AlgoritmoHash getAlgoritmo(String oid) {
		AlgoritmoHash algoritmo = null;
		// equals is called on the argument, so a null OID throws NullPointerException, unlike
		// AlgoritmoCifragem.getAlgoritmo. An unknown OID returns null. A new constant must get a
		// branch in this chain or it is never found.
		if (oid.equals(MD5.getOid())) {
			algoritmo = MD5;
		} else if (oid.equals(SHA1.getOid())) {
			algoritmo = SHA1;
		} else if (oid.equals(SHA224.getOid())) {
			algoritmo = SHA224;
		} else if (oid.equals(SHA256.getOid())) {
			algoritmo = SHA256;
		} else if (oid.equals(SHA384.getOid())) {
			algoritmo = SHA384;
		} else if (oid.equals(SHA512.getOid())) {
			algoritmo = SHA512;
		} else if (oid.equals(RIPEMD160.getOid())) {
			algoritmo = RIPEMD160;
		}
		return algoritmo;
	}

	/**
	 * Obtém o algoritmo de hash através da URI associada.
	 * 
	 * @param uri URI a ser analisada
	 * @return Algoritmo de hash
	 */
	public static AlgoritmoHash getAlgoritmoDoURI(String uri) {
		AlgoritmoHash algoritmo = null;
		// Same rules as getAlgoritmo: null throws, unknown returns null, and new constants need a
		// branch here.
		if (uri.equals(MD5.getUriXml())) {
			algoritmo = MD5;
		} else if (uri.equals(SHA1.getUriXml())) {
			algoritmo = SHA1;
		} else if (uri.equals(SHA224.getUriXml())) {
			algoritmo = SHA224;
		} else if (uri.equals(SHA256.getUriXml())) {
			algoritmo = SHA256;
		} else if (uri.equals(SHA384.getUriXml())) {
			algoritmo = SHA384;
		} else if (uri.equals(SHA512.getUriXml())) {
			algoritmo = SHA512;
		} else if (uri.equals(RIPEMD160.getUriXml())) {
			algoritmo = RIPEMD160;
		}
		return algoritmo;
	}

	/**
	 * Obtém o algoritmo através do nome associado.
	 * 
	 * @param nome Nome do algoritmo
	 * @return Algoritmo de hash
	 */
	public static AlgoritmoHash getInstance(final String nome) {
		AlgoritmoHash algoritmo = null;
		// This is an exact, case-sensitive match on the constant name: "SHA256" finds SHA256,
		// while "sha256" returns null. Unlike valueOf, an unknown name returns null instead of
		// throwing; null still throws NullPointerException.
		if (nome.equals(MD5.name())) {
			algoritmo = MD5;
		} else if (nome.equals(SHA1.name())) {
			algoritmo = SHA1;
		} else if (nome.equals(SHA224.name())) {
			algoritmo = SHA224;
		} else if (nome.equals(SHA256.name())) {
			algoritmo = SHA256;
		} else if (nome.equals(SHA384.name())) {
			algoritmo = SHA384;
		} else if (nome.equals(SHA512.name())) {
			algoritmo = SHA512;
		} else if (nome.equals(RIPEMD160.name())) {
			algoritmo = RIPEMD160;
		}
		return algoritmo;
	}

}
