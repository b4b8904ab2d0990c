/*
 * STAND-IN (substituto): provider JCA registrado com o nome "bry-jce-msks" no lugar do provider
 * JNI br.com.seldetra.jce.provider.ms (BRyJCEMSKSProvider), que só roda no Windows com a sua DLL nativa. Oferece
 * KeyStore e CertStore MY, CA, ROOT e ADDRESSBOOK sobre pastas (ver RepositorioPasta) e assinatura
 * SHA1/SHA256/SHA384/SHA512withRSA e cifra RSA repassadas aos providers do JDK. Registro:
 * java -Djava.security.properties=stubs/windows.security ...
 */
package br.com.seldetra.stubs.windows;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Provider que substitui o repositório de certificados do Windows.
 */
public final class ProvedorRepositorioWindows extends Provider {

	private static final long serialVersionUID = 1L;

	/** Nome com que o projeto procura o provider do repositório do Windows. */
	public static final String NOME = "bry-jce-msks";

	public ProvedorRepositorioWindows() {
		super(NOME, "1.0", "Substituto do repositório de certificados do Windows sobre pastas");
		for (String loja : RepositorioPasta.LOJAS) {
			registrar("KeyStore", loja, RepositorioPasta.class, () -> new RepositorioPasta(loja));
			registrar("CertStore", loja, RepositorioPasta.Busca.class, () -> new RepositorioPasta.Busca(loja));
		}
		for (String hash : new String[] { "SHA1", "SHA256", "SHA384", "SHA512" }) {
			registrar("Signature", hash + "withRSA", Assinatura.class, () -> new Assinatura(hash + "withRSA"));
		}
		registrar("Cipher", "RSA", Cifra.class, () -> new Cifra());
	}

	private void registrar(String tipo, String algoritmo, Class<?> classe, Fabrica fabrica) {
		putService(new Service(this, tipo, algoritmo, classe.getName(),
				tipo.endsWith("Store") ? Arrays.asList("Windows-" + algoritmo) : null, null) {
			@Override
			public Object newInstance(Object parametro) throws NoSuchAlgorithmException {
				try {
					return fabrica.criar();
				} catch (Exception e) {
					throw new NoSuchAlgorithmException(tipo + " " + algoritmo + ": " + e.getMessage(), e);
				}
			}
		});
	}

	/** Cria a implementação de um serviço; o parâmetro do serviço não é usado. */
	private interface Fabrica {
		Object criar() throws Exception;
	}

	/** Assinatura RSA feita pelo provider SunRsaSign do JDK. */
	static final class Assinatura extends SignatureSpi {

		private final Signature jdk;

		Assinatura(String algoritmo) {
			try {
				jdk = Signature.getInstance(algoritmo, "SunRsaSign");
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		protected void engineInitVerify(PublicKey chave) throws InvalidKeyException {
			jdk.initVerify(chave);
		}

		protected void engineInitSign(PrivateKey chave) throws InvalidKeyException {
			jdk.initSign(chave);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			jdk.update(b);
		}

		protected void engineUpdate(byte[] b, int inicio, int tamanho) throws SignatureException {
			jdk.update(b, inicio, tamanho);
		}

		protected byte[] engineSign() throws SignatureException {
			return jdk.sign();
		}

		protected boolean engineVerify(byte[] assinatura) throws SignatureException {
			return jdk.verify(assinatura);
		}

		@Deprecated
		protected void engineSetParameter(String nome, Object valor) {
			throw new InvalidParameterException("Sem parâmetros");
		}

		@Deprecated
		protected Object engineGetParameter(String nome) {
			throw new InvalidParameterException("Sem parâmetros");
		}
	}

	/** Cifra RSA feita pelo provider SunJCE do JDK, criada na inicialização com o modo e o preenchimento pedidos. */
	static final class Cifra extends CipherSpi {

		private String modo = "ECB";

		private String preenchimento = "PKCS1Padding";

		private Cipher jdk;

		protected void engineSetMode(String modo) throws NoSuchAlgorithmException {
			this.modo = modo;
		}

		protected void engineSetPadding(String preenchimento) throws NoSuchPaddingException {
			this.preenchimento = preenchimento;
		}

		private Cipher criar() {
			try {
				return jdk = Cipher.getInstance("RSA/" + modo + "/" + preenchimento, "SunJCE");
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		protected void engineInit(int operacao, Key chave, SecureRandom aleatorio) throws InvalidKeyException {
			criar().init(operacao, chave, aleatorio);
		}

		protected void engineInit(int operacao, Key chave, AlgorithmParameterSpec parametros, SecureRandom aleatorio)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			criar().init(operacao, chave, parametros, aleatorio);
		}

		protected void engineInit(int operacao, Key chave, AlgorithmParameters parametros, SecureRandom aleatorio)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			criar().init(operacao, chave, parametros, aleatorio);
		}

		protected int engineGetBlockSize() {
			return 0;
		}

		protected int engineGetOutputSize(int tamanho) {
			return jdk.getOutputSize(tamanho);
		}

		protected byte[] engineGetIV() {
			return null;
		}

		protected AlgorithmParameters engineGetParameters() {
			return jdk == null ? null : jdk.getParameters();
		}

		protected int engineGetKeySize(Key chave) throws InvalidKeyException {
			if (chave instanceof java.security.interfaces.RSAKey) {
				return ((java.security.interfaces.RSAKey) chave).getModulus().bitLength();
			}
			throw new InvalidKeyException("Chave não RSA");
		}

		protected byte[] engineUpdate(byte[] dados, int inicio, int tamanho) {
			return jdk.update(dados, inicio, tamanho);
		}

		protected int engineUpdate(byte[] dados, int inicio, int tamanho, byte[] saida, int inicioSaida) throws ShortBufferException {
			return jdk.update(dados, inicio, tamanho, saida, inicioSaida);
		}

		protected byte[] engineDoFinal(byte[] dados, int inicio, int tamanho) throws IllegalBlockSizeException, BadPaddingException {
			return jdk.doFinal(dados, inicio, tamanho);
		}

		protected int engineDoFinal(byte[] dados, int inicio, int tamanho, byte[] saida, int inicioSaida)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return jdk.doFinal(dados, inicio, tamanho, saida, inicioSaida);
		}

		protected byte[] engineWrap(Key chave) throws IllegalBlockSizeException, InvalidKeyException {
			return jdk.wrap(chave);
		}

		protected Key engineUnwrap(byte[] chave, String algoritmo, int tipo) throws InvalidKeyException, NoSuchAlgorithmException {
			return jdk.unwrap(chave, algoritmo, tipo);
		}
	}
}
