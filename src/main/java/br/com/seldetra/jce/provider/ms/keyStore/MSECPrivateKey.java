package br.com.seldetra.jce.provider.ms.keyStore;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 *  Representa chave privada ECC de acesso ao MS_HANDLE.
 */

public class MSECPrivateKey implements ECPrivateKey {

	/**
	 * Serial versionUID.
	 */
	private static final long serialVersionUID = -1779938871975493714L;

	/**
	 * Tipo de keystore.
	 */
	private String storeName;

	/**
	 * Referência nativa da chave;
	 */
	private byte[] encoded = null;

	/**
	 * Retornar tipo de representação.
	 * 
	 * @return String.
	 */
	public String getAlgorithm() {
		// The native side uses the store name and the handle bytes; no curve parameters or scalar
		// are held.
		return "EC"; //$NON-NLS-1$
	}

	/**
	 * Retorna handle da chave.
	 */
	public byte[] getEncoded() {
		// Returns the handle array itself, not a copy; engineGetKey fills it with the alias bytes.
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
	 * Retornar tipo de armazenamento.
	 * 
	 * @return String.
	 */
	private String getStoreName() {
		return this.storeName;
	}

	/**
	 * Construtor padrão;
	 * 
	 * @param storeName Tipo do armazenamento.
	 * @param handle byte
	 */
	MSECPrivateKey(String storeName, byte[] handle) {
		this.storeName = storeName;
		this.encoded = null;
		this.encoded = handle;
	}

	public ECParameterSpec getParams() {
		// No curve parameters are held, so this is always null.
		return null;
	}

	public BigInteger getS() {
		return null;
	}
}
