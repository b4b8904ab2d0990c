/*
 * Checks that KeyConverter turns a PKCS#8 RSA private key into a fixed-layout little-endian blob
 * and rejects other bytes. It also checks that KeyUtils extracts the same public key bits whether
 * the AlgorithmIdentifier length is in short or long DER form.
 */
package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import testes.Pki;

class KeyConverterTest {

	/** Inteiro positivo a partir de bytes em little-endian. */
	private static BigInteger le(byte[] blob, int inicio, int tamanho) {
		// Copies the slice, reverses it in place and reads it as unsigned; for example, bytes 01
		// 02 give 0x0201 = 513.
		byte[] bytes = Arrays.copyOfRange(blob, inicio, inicio + tamanho);
		for (int i = 0; i < tamanho / 2; i++) {
			byte b = bytes[i];
			bytes[i] = bytes[tamanho - 1 - i];
			bytes[tamanho - 1 - i] = b;
		}
		return new BigInteger(1, bytes);
	}

	@Test
	void convertePkcs8EmPrivateKeyBlob() throws Exception {
		RSAPrivateCrtKey chave = (RSAPrivateCrtKey) Pki.chaves().getPrivate();
		byte[] blob = KeyConverter.convert(chave.getEncoded());

		// For the 1024-bit test key: a 20-byte header, modulus and private exponent at 128 bytes
		// each, and five 64-byte half-size fields, giving 20 + 256 + 320 = 596.
		assertEquals(20 + 128 * 2 + 64 * 5, blob.length);
		assertArrayEquals(new byte[] { 0x07, 0x02, 0, 0, 0, (byte) 0xA4, 0, 0, 'R', 'S', 'A', '2' }, Arrays.copyOf(blob, 12));
		ByteBuffer cabecalho = ByteBuffer.wrap(blob, 12, 8).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1024, cabecalho.getInt());
		assertEquals(chave.getPublicExponent().intValue(), cabecalho.getInt());
		assertEquals(chave.getModulus(), le(blob, 20, 128));
		// The modulus ends at 20 + 128 = 148, where P begins. The coefficient is the fifth
		// half-size field (148 + 256), and the private exponent follows at 148 + 320.
		assertEquals(chave.getPrimeP(), le(blob, 148, 64));
		assertEquals(chave.getCrtCoefficient(), le(blob, 148 + 64 * 4, 64));
		assertEquals(chave.getPrivateExponent(), le(blob, 148 + 64 * 5, 128));

		// Three arbitrary bytes are not a PKCS#8 key and raise KeyStoreException.
		assertThrows(KeyStoreException.class, () -> KeyConverter.convert(new byte[] { 1, 2, 3 }));
	}

	@Test
	void extraiBitsDaChavePublicaComTamanhoDoAlgoritmoEmFormaLonga() throws Exception {
		// 30 81 9F | 30 0D (AlgorithmIdentifier) ... -> 30 81 A1 | 30 82 00 0D ...
		byte[] curta = Pki.chaves().getPublic().getEncoded();
		assertArrayEquals(new byte[] { 0x30, (byte) 0x81, (byte) 0x9F, 0x30, 0x0D }, Arrays.copyOf(curta, 5));
		// The long form is two bytes longer: the outer length grows from 0x9F to 0xA1, and the
		// inner 0D becomes 82 00 0D; the rest is copied from offset 5.
		byte[] longa = new byte[curta.length + 2];
		System.arraycopy(new byte[] { 0x30, (byte) 0x81, (byte) 0xA1, 0x30, (byte) 0x82, 0x00, 0x0D }, 0, longa, 0, 7);
		System.arraycopy(curta, 5, longa, 7, curta.length - 5);
		assertArrayEquals(KeyUtils.getPublicKeyBits(curta), KeyUtils.getPublicKeyBits(longa));
	}
}
