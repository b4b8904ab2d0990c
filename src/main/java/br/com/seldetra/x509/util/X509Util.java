package br.com.seldetra.x509.util;

import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Utilitários de hash e de conversão usados pelas classes X.509 e pelos assinadores.
 */
public final class X509Util {

	/**
	 * Separador de diretórios do sistema operacional.
	 */
	public static final String BARRA_SO = File.separator;

	private X509Util() {
	}

	/**
	 * Calcula o hash dos dados com o algoritmo informado.
	 * 
	 * @param algoritmo Algoritmo de hash
	 * @param dados Dados a serem resumidos
	 * @return Hash dos dados
	 * @throws ExcecaoX509UtilCalcularHash Se o algoritmo ou os dados forem nulos
	 */
	public static byte[] calcularHash(AlgoritmoHash algoritmo, byte[] dados) throws ExcecaoX509UtilCalcularHash {
		if (dados == null) {
			throw new ExcecaoX509UtilCalcularHash("Os dados para o cálculo do hash não podem ser nulos");
		}
		Digest digestor = criarDigestor(algoritmo);
		digestor.update(dados, 0, dados.length);
		return finalizar(digestor);
	}

	/**
	 * Calcula o hash de todo o conteúdo do stream. Ao final o stream volta ao início quando isso
	 * é possível (mark/reset ou arquivo), para que o chamador possa lê-lo de novo.
	 * 
	 * @param algoritmo Algoritmo de hash
	 * @param stream Dados a serem resumidos
	 * @return Hash dos dados
	 * @throws ExcecaoX509UtilCalcularHash Se o algoritmo ou o stream forem nulos, ou na falha de leitura
	 */
	public static byte[] calcularHash(AlgoritmoHash algoritmo, InputStream stream) throws ExcecaoX509UtilCalcularHash {
		if (stream == null) {
			throw new ExcecaoX509UtilCalcularHash("O stream para o cálculo do hash não pode ser nulo");
		}
		Digest digestor = criarDigestor(algoritmo);
		try {
			if (stream.markSupported()) {
				stream.mark(Integer.MAX_VALUE);
			}
			byte[] buffer = new byte[8192];
			int lidos;
			while ((lidos = stream.read(buffer)) != -1) {
				digestor.update(buffer, 0, lidos);
			}
			if (stream.markSupported()) {
				stream.reset();
			} else if (stream instanceof FileInputStream) {
				((FileInputStream) stream).getChannel().position(0);
			}
		} catch (IOException e) {
			throw new ExcecaoX509UtilCalcularHash(e);
		}
		return finalizar(digestor);
	}

	/**
	 * Calcula o hash dos dados e o devolve em hexadecimal (minúsculas).
	 * 
	 * @param algoritmo Algoritmo de hash
	 * @param dados Dados a serem resumidos
	 * @return Hash em hexadecimal
	 * @throws ExcecaoX509UtilCalcularHash Se o hash não puder ser calculado
	 */
	public static String calcularHashString(AlgoritmoHash algoritmo, byte[] dados) throws ExcecaoX509UtilCalcularHash {
		return toHexString(calcularHash(algoritmo, dados));
	}

	/**
	 * Converte bytes para hexadecimal em minúsculas, dois dígitos por byte.
	 * 
	 * @param dados Bytes a converter
	 * @return Texto hexadecimal, ou nulo se os dados forem nulos
	 */
	public static String toHexString(byte[] dados) {
		return dados == null ? null : new String(Hex.encode(dados));
	}

	/**
	 * Verifica se uma assinatura CMS (SignedData) traz o conteúdo assinado embutido.
	 * 
	 * @param assinatura Stream da assinatura CMS
	 * @return true se o conteúdo estiver na assinatura, false se ela for destacada
	 * @throws IllegalArgumentException Se os dados não forem uma assinatura CMS
	 */
	public static boolean isAttached(InputStream assinatura) {
		try {
			return new CMSSignedDataParser(assinatura).getSignedContent() != null;
		} catch (CMSException e) {
			throw new IllegalArgumentException("Os dados não são uma assinatura CMS: " + e.getMessage(), e);
		}
	}

	private static Digest criarDigestor(AlgoritmoHash algoritmo) throws ExcecaoX509UtilCalcularHash {
		if (algoritmo == null) {
			throw new ExcecaoX509UtilCalcularHash("O algoritmo de hash não pode ser nulo");
		}
		switch (algoritmo) {
		case MD5:
			return new MD5Digest();
		case SHA1:
			return new SHA1Digest();
		case SHA224:
			return new SHA224Digest();
		case SHA256:
			return new SHA256Digest();
		case SHA384:
			return new SHA384Digest();
		case SHA512:
			return new SHA512Digest();
		case RIPEMD160:
		default:
			return new RIPEMD160Digest();
		}
	}

	private static byte[] finalizar(Digest digestor) {
		byte[] hash = new byte[digestor.getDigestSize()];
		digestor.doFinal(hash, 0);
		return hash;
	}
}
