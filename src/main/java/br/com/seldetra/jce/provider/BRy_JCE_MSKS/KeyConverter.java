package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Converte chaves privadas RSA para o formato que o Microsoft CAPI importa.
 */
public final class KeyConverter {

	/** bType PRIVATEKEYBLOB, bVersion 2, reservado 0. */
	private static final byte[] CABECALHO = { 0x07, 0x02, 0x00, 0x00 };

	/** aiKeyAlg CALG_RSA_KEYX (0x0000A400), em little-endian. */
	private static final byte[] ALGORITMO = { 0x00, (byte) 0xA4, 0x00, 0x00 };

	/** magic "RSA2" do RSAPUBKEY de uma chave privada. */
	private static final byte[] MAGICO = { 'R', 'S', 'A', '2' };

	private KeyConverter() {
	}

	/**
	 * Converte a chave privada RSA codificada em PKCS#8 (DER) num PRIVATEKEYBLOB do CryptoAPI:
	 * BLOBHEADER, RSAPUBKEY (magic, bits do módulo, expoente público) e os componentes n, p, q,
	 * dp, dq, qInv e d em little-endian.
	 * 
	 * @param pkcs8 Chave privada RSA em PKCS#8
	 * @return PRIVATEKEYBLOB da chave
	 * @throws KeyStoreException Se os bytes não forem uma chave privada RSA com parâmetros CRT
	 */
	public static byte[] convert(byte[] pkcs8) throws KeyStoreException {
		RSAPrivateCrtKey chave;
		try {
			chave = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (Exception e) {
			throw new KeyStoreException("Chave privada RSA inválida: " + e.getMessage(), e);
		}
		// n, p, q, dp, dq, qInv, d, e, já em little-endian
		byte[][] componentes = KeyUtils.getRsaKeyComponents(chave);
		int bits = chave.getModulus().bitLength();
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		blob.write(CABECALHO, 0, 4);
		blob.write(ALGORITMO, 0, 4);
		blob.write(MAGICO, 0, 4);
		blob.write(new byte[] { (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24) }, 0, 4);
		blob.write(componentes[7], 0, componentes[7].length);
		for (int i = 0; i < 7; i++) {
			blob.write(componentes[i], 0, componentes[i].length);
		}
		return blob.toByteArray();
	}
}
