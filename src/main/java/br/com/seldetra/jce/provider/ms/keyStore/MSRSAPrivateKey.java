package br.com.seldetra.jce.provider.ms.keyStore;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Representa chave privada RSA que permite o acesso através dos serviços
 * diferenciado da Microsoft.
 */

public class MSRSAPrivateKey implements RSAPrivateKey {

	/**
	 * Serial versionUID.
	 */
	private static final long serialVersionUID = -505026157185801156L;

	/**
	 * Tipo de keystore.
	 */
	private String storeName;

	/**
	 * Referência nativa da chave.
	 */
	private byte[] encoded = null;

	/**
	 * Retornar tipo de representação.
	 * 
	 * @return String.
	 */
	public String getAlgorithm() {
		// The native side uses the store name and the handle bytes; no RSA numbers are held.
		return "RSA"; //$NON-NLS-1$
	}

	/**
	 * Retornar handle.
	 */
	public byte[] getEncoded() {
		return this.encoded;
	}

	/**
	 * Retornar formato de implementação.
	 * 
	 * @return String.
	 */
	public String getFormat() {
		return "MS_HANDLE"; //$NON-NLS-1$
	}

	/**
	 * Atributo não acessível.
	 * 
	 * @return BigInteger.
	 */
	public BigInteger getPrivateExponent() {
		// Always zero; callers reading this do not get the real exponent.
		return new BigInteger("0"); //$NON-NLS-1$
	}

	/**
	 * Atributo não acessível.
	 * 
	 * @return BigInteger.
	 */
	public BigInteger getModulus() {
		// Always zero, not the key's real modulus.
		return new BigInteger("0"); //$NON-NLS-1$
	}

	/**
	 * Retornar tipo de armazenamento.
	 * 
	 * @return String.
	 */
	public final String getStoreName() {
		return this.storeName;
	}

	/**
	 * Construtor padrão;
	 * 
	 * @param storeName Tipo do armazenamento.
	 * @param encoded Referência
	 */
	MSRSAPrivateKey(String storeName, byte[] encoded) {
		this.storeName = storeName;
		this.encoded = null;
		// The array is kept by reference; getEncoded returns this same array.
		this.encoded = encoded;
	}
}
