package br.com.seldetra.jce.provider.ms.assinatura.rsa;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.KeyUtils;
import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MessageBundle;
import br.com.seldetra.jce.provider.ms.keyStore.MSRSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe abstrata de assinatura e verificação de assinaturas RSA com o uso das
 * bibliotecas nativas do Windows através de JNI.
 */
abstract class AssinaturaRSAJNIAbstract extends SignatureSpi {

	private static Logger logger = Logger.getLogger(AssinaturaRSAJNIAbstract.class.getName());

	/**
	 * Defaults to "MY" and is passed to the native code for both signing and verification.
	 */
	private String keyStoreName;
	private MessageBundle infoHolder = MessageBundle.getInstance();

	private String algorithm = null;
	private byte[] encodedPrivateKey = null;
	private byte[][] crtKeyInfo = null;
	private PublicKey publicKey = null;

	/**
	 * Holds every byte given to update. The whole message goes to the native call, and the buffer
	 * is reset on init and after a signature or verification completes.
	 */
	private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

	protected AssinaturaRSAJNIAbstract() {
		super();
	}

	/**
	 * Subclasses pass the hash name, for example "SHA256". The store defaults to "MY".
	 */
	protected AssinaturaRSAJNIAbstract(String algorithm) {

		this("MY", algorithm);

	}

	private AssinaturaRSAJNIAbstract(String storeName, String algorithm) {

		this.keyStoreName = storeName;

		this.algorithm = null;
		this.encodedPrivateKey = null;
		this.crtKeyInfo = null;

		this.publicKey = null;
		this.dataBuffer = new ByteArrayOutputStream();

		this.algorithm = algorithm;

	}

	/**
	 * Não há parâmetros de assinatura; sempre retorna null.
	 */
	@Override
	protected Object engineGetParameter(String param) {

		return null;

	}

	/**
	 * Retorna os parâmetros usados com esse objeto de assinatura. Esta
	 * implementação não usa parametrização e sempre retorna null.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() throws UnsupportedOperationException {

		return null;

	}

	/**
	 * Inicializa esse objeto de assinatura com a chave privada. Aceita chaves
	 * de repositório Microsoft ou chaves RSA no formato CRT.
	 */
	@Override
	protected synchronized void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (privateKey == null) {
			throw new InvalidKeyException(infoHolder.getMessage("assinatura.inicializaAssinatura.erro.chaveNula"));
		}
		// Done after the null check, so a null key keeps the previous key. Clearing both forms
		// means only one of them ever reaches the native call.
		cleanKeys();

		// Store keys pass their encoded bytes and their own store name. Any other RSA key passes
		// its components, and keyStoreName keeps its current value.
		if (privateKey instanceof MSRSAPrivateKey) {
			this.encodedPrivateKey = ((MSRSAPrivateKey) privateKey).getEncoded();
			this.keyStoreName = ((MSRSAPrivateKey) privateKey).getStoreName();
		} else if (privateKey instanceof RSAPrivateCrtKey) {
			this.crtKeyInfo = KeyUtils.getRsaKeyComponents((RSAPrivateCrtKey) privateKey);
		} else {
			throw new InvalidKeyException(infoHolder.getMessage("assinatura.inicializaAssinatura.erro.chaveInvalida"));
		}

		// Bytes buffered before init are dropped.
		dataBuffer = new ByteArrayOutputStream();

	}

	/**
	 * Inicializa este objeto de verificação com a chave pública RSA no formato
	 * X.509.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

		if (publicKey == null) {
			throw new InvalidKeyException(infoHolder.getMessage("assinatura.verificaInicializacao.erro.chaveNula"));
		}

		if (!publicKey.getAlgorithm().equals("RSA")) {
			throw new InvalidKeyException(infoHolder.getMessage("assinatura.verificaInicializacao.erro.chaveInvalida"));
		}

		// The format is compared in upper case, so "X.509", "x509" and similar values are all
		// accepted.
		if (!publicKey.getFormat().toUpperCase().equals("X509")
				&& !publicKey.getFormat().toUpperCase().equals("X.509")) {
			throw new InvalidKeyException(infoHolder.formatMessage("assinatura.verificaInicializacao.erro.formatoChave",
					publicKey.getFormat()));
		}

		this.publicKey = publicKey;
		dataBuffer = new ByteArrayOutputStream();

	}

	/**
	 * Parâmetros não são suportados.
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {

		throw new UnsupportedOperationException();

	}

	/**
	 * Retorna os bytes da assinatura de todas os dados que têm sido fornecidos
	 * para a assinatura, de acordo com o algoritmo especificado.
	 */
	@Override
	protected synchronized byte[] engineSign() throws SignatureException {

		// Verifica se há dados a assinar
		if (dataBuffer.size() == 0) {
			throw new SignatureException(infoHolder.getMessage("assinatura.assina.erro.documentoInvalido"));
		}

		if (logger.isLoggable(Level.FINE)) {
			System.out.println("nomeKeystore: " + keyStoreName);
			System.out.println("myPrivateCRTKeyInfo: " + crtKeyInfo);
			System.out.println("myMSRSAPrivateKey: "
					+ (encodedPrivateKey != null ? encodedPrivateKey.length + " bytes" : null));
			System.out.println("myAlgorithm: " + algorithm);
			System.out.println("myData.toByteArray(): " + new String(dataBuffer.toByteArray()));

		}

		// Passes the full buffered message and the hash name. Exactly one of crtKeyInfo and
		// encodedPrivateKey is non-null.
		byte abyte0[] = assinar(keyStoreName, crtKeyInfo, encodedPrivateKey, algorithm, dataBuffer.toByteArray());

		// A null or empty result is treated as failure. The buffer is kept, because it is reset
		// only after a successful signature.
		if (abyte0 == null || abyte0.length == 0) {
			logger.severe("abyte0: " + abyte0);
			throw new SignatureException(infoHolder.getMessage("assinatura.assina.erro.assinturaInvalida"));
		}

		dataBuffer = new ByteArrayOutputStream();

		return abyte0;

	}

	/**
	 * Atualiza uma assinatura com um único byte.
	 */
	@Override
	protected synchronized void engineUpdate(byte byte0) throws SignatureException {
		dataBuffer.write(byte0);

	}

	/**
	 * Atualiza uma assinatura com uma área de uma matriz de bytes.
	 */
	@Override
	protected synchronized void engineUpdate(byte[] abyte0, int i, int j) throws SignatureException {

		// A null or empty array is refused even when the length asked for is zero.
		if (abyte0 == null || abyte0.length == 0) {
			throw new SignatureException(infoHolder.getMessage("assinatura.atualiza.erro.arrayBytesVazio"));
		}

		if (i >= 0 && j >= 0) {

			// The chosen range must fit inside the array. For example, offset 2 with length 3
			// needs at least 5 bytes.
			if (i + j > abyte0.length) {
				throw new SignatureException(infoHolder.getMessage("assinatura.atualiza.erro.interacaoMaiorQueBytes"));
			}

			dataBuffer.write(abyte0, i, j);

		} else {
			throw new SignatureException(infoHolder.getMessage("assinatura.atualiza.erro.valoresOffSetInvalido"));
		}

	}

	/**
	 * Verifica uma assinatura sobre os dados acumulados e descarta esses
	 * dados.
	 */
	@Override
	protected boolean engineVerify(byte[] abyte0) throws SignatureException {

		// An empty signature is refused before the key is touched.
		if (abyte0 == null || abyte0.length == 0) {
			throw new SignatureException(infoHolder.getMessage("assinatura.verifica.erro.dadosAssinturaInvalido"));
		}

		final boolean result;
		try {

			// Prepara a chave
			final byte[] keyBytes = KeyUtils.getPublicKeyBits(publicKey.getEncoded());

			// Realiza a verificação
			result = verificar(keyStoreName, keyBytes, algorithm, abyte0, dataBuffer.toByteArray());

		} catch (Exception e) {
			// On failure the buffered data is kept.
			throw new SignatureException(infoHolder.getMessage(e.getMessage()));
		}

		// Reached for both true and false results, so a failed check also clears the buffer.
		dataBuffer = new ByteArrayOutputStream();
		return result;

	}

	/**
	 * Clears only the private key forms; publicKey is left as it is.
	 */
	private void cleanKeys() {

		encodedPrivateKey = null;
		crtKeyInfo = null;

	}

	/**
	 * Realiza a assinatura na biblioteca nativa.
	 * 
	 * @param keyStore
	 *            Repositório de armazenamento da chave privada.
	 * 
	 * @param privateCRTKeyInfo
	 *            Componentes da chave privada RSA no formato CRT, ou null.
	 * 
	 * @param privateRSAKey
	 *            Conteúdo codificado da chave privada do repositório, ou null.
	 * 
	 * @param algorithm
	 *            Nome da função de hash.
	 * 
	 * @param digestedData
	 *            Dados a serem assinados.
	 * 
	 * @return Os bytes da assinatura.
	 * @throws SignatureException
	 */
	protected native byte[] assinar(String keyStore, byte[][] privateCRTKeyInfo, byte[] privateRSAKey, String algorithm,
			byte[] digestedData) throws SignatureException;

	/**
	 * Verifica uma assinatura com uma chave pública na biblioteca nativa.
	 *
	 * @param nomeKeystore
	 *            Nome do repositório.
	 * @param myRSAPublicKey
	 *            Bits da chave pública RSA.
	 * @param myAlgorithm
	 *            Nome da função de hash.
	 * @param myDadosAsignatura
	 *            Assinatura a ser validada.
	 * @param myDadosDocumento
	 *            Dados assinados.
	 * @return Resultado da validação da assinatura.
	 * @throws SignatureException
	 */
	protected native boolean verificar(String nomeKeystore, byte[] myRSAPublicKey, String myAlgorithm,
			byte[] myDadosAsignatura, byte[] myDadosDocumento) throws SignatureException;

}
