package br.com.seldetra.jce.provider.ms.keyStore;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.KeyConverter;
import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MessageBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementação da KeyStoreSPI para leitura do armazenamento Microsoft.
 */

abstract class MSKeyStoreJNIAbstract extends KeyStoreSpi {

	/**
	 * Logger 
	 */
	private static Logger logger = Logger.getLogger(MSKeyStoreJNIAbstract.class
			.getName());

	/**
	 * Mensagens padrão
	 */
	private static MessageBundle messageProvider = MessageBundle.getInstance();

	/**
	 * Cache de aliases.
	 */
	private Vector<String> aliasCache = new Vector<String>();

	/**
	 * Verificar se possui BouncyCastle.
	 */
	private boolean hasBouncyCastle;

	/**
	 * Nome do store.
	 */
	private String storeName;

	/**
	 * Verificar quantidade de certificados do armazenamento.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @return Quantidade de certificados.
	 */
	private native int getTotalCertificados(String storeName);

	/**
	 * Retornar vetor de aliases.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @return Vetor de aliases.
	 */
	private native String[] aliases(String storeName);

	/**
	 * Verificar se existe determinado alias.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return True caso exista. False caso não exista.
	 */
	private native boolean existeAlias(String storeName, String alias);

	/**
	 * Retornar certificado.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return Certificado encodado.
	 */
	private native byte[] getCertificado(String storeName, String alias);

	/**
	 * Retornar alias de um certificado.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param encoded
	 *            Certificado encodado.
	 * @return Alias.
	 */
	private native String getAliasCertificado(String storeName, byte[] encoded);

	/**
	 * Retornar a chave privada de um certificado.
	 * 
	 * @param storeName Nome do repositório
	 * @param alias Alias do certificado
	 * @param nSenhacriptografado Senha criptografada do certificado
	 * @return @byte[] Chave privada do certificado
	 */
	private native byte[] getKey(String storeName, String alias, String nSenhacriptografado);

	/**
	 * Retornar cadeia de um certificado.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return Cadeia de certificados encodados.
	 */
	private native byte[][] getCadeia(String storeName, String alias);

	/**
	 * Adicionar cadeia e chave ao MS_KEYSTORE_STORE.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param encodedKey
	 *            Chave RSA encodada em PKCS#8 (DER)
	 * @param encodedProtectedKey
	 *            Chave RSA encodada em PKCS#8 (DER) e criptografada (PBE)
	 * @param encodedCertificates
	 *            Vetor de certificados encodados em X.509 (DER)
	 * @return Sucesso (true) ou falha (false).
	 */
	private native boolean setKeyEntry(String storeName, byte[][] encodedKey, byte[] encodedProtectedKey,
			byte[][] encodedCertificates);

	/**
	 * Adicionar certificado ao armazenamento.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param encoded
	 *            certificado encodado.
	 * @return Sucesso(true) ou falha(false).
	 */
	private native boolean setCertificateEntry(String storeName, byte[] encoded);

	/**
	 * Remover certificado determinado.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return Sucesso(true) ou falha(false).
	 */
	private native boolean removerCertificado(String storeName, String alias);

	/**
	 * Verificar se é um certificado de confiança.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return Sucesso(true) ou falha(false).
	 */
	private native boolean isCertificateEntry(String storeName, String alias);

	/**
	 * Verificar se existe uma chave privada associada.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @param alias Valor de alias.
	 * @return Sucesso(true) ou falha(false).
	 */
	private native boolean existeChaveAssociada(String storeName, String alias);

	/**
	 * Construtor padrão.
	 * 
	 * @param storeName Nome do armazenamento.
	 */
	public MSKeyStoreJNIAbstract(String storeName) {

		// Every native call is keyed by this store name, so one instance reads only one store.
		this.storeName = storeName;

		// Coletando provedores.
		Provider[] provider = Security.getProviders();
		// Iterando provedores.
		int tamProvider = provider.length;
		// Incializar.
		this.hasBouncyCastle = false;
		// Varrendo.
		for (int i = 0; i < tamProvider; i++) {
			// Caso possuir o BouncyCastle.
			if ("BC".equalsIgnoreCase(provider[i].getName())) { //$NON-NLS-1$
				// Matched by name, ignoring case, once per instance; a provider registered later
				// is not seen.
				this.hasBouncyCastle = true;
			}
		}
		logger.log(Level.FINE, "Possui BouncyCastle: " + this.hasBouncyCastle); //$NON-NLS-1$
	}

	/**
	 * Iterar certificados.
	 * 
	 * @return Enumeration.
	 */
	public Enumeration<String> engineAliases() {
		// The cache is cleared and refilled on each call; the returned enumeration reads this same
		// vector, so a later call replaces what it yields.
		this.aliasCache.clear();
		String[] aliases = null;
		// Caso possuir aliases.
		if ((aliases = aliases(this.storeName)) != null) {
			for (int i = 0; i < aliases.length; i++) {
				this.aliasCache.add(aliases[i]);
			}
		}
		return this.aliasCache.elements();
	}

	/**
	 * Verificar a exitência de alias.
	 * 
	 * @param alias Valor de alias.
	 * @return True é caso exista. False caso não.
	 */
	public boolean engineContainsAlias(String alias) {
		// An empty alias is treated like null and never reaches the native side.
		if (alias == null || alias.equals("")) { //$NON-NLS-1$
			return false;
		}
		return existeAlias(this.storeName, alias);
	}

	/**
	 * Remover certificado determinado.
	 * 
	 * @param alias Valor de alias.
	 * @throws KeyStoreException
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (alias == null || alias.equals("")) { //$NON-NLS-1$
			throw new KeyStoreException(messageProvider.getMessage("keyStore.removerCertificado.erro.aliasNaoDefinido")); //$NON-NLS-1$
		}
		try {
			// A false return becomes an exception, which the catch below also receives and
			// rebuilds from its message.
			if (!removerCertificado(storeName, alias)) {
				throw new KeyStoreException(messageProvider.formatMessage("keyStore.removerCertificado.erro.naoPodeRemover", alias)); //$NON-NLS-1$
			}
		} catch (Exception e) {
			throw new KeyStoreException(messageProvider.getMessage(e.getMessage()));
		}
	}

	/**
	 * Retornar determinado certificado.
	 * 
	 * @param alias Valor de alias.
	 * @return Certificate.
	 */
	public Certificate engineGetCertificate(String alias) {
		if (alias == null || alias.equals("")) { //$NON-NLS-1$
			return null;
		}
		byte[] encoded = null;
		if ((encoded = getCertificado(storeName, alias)) == null) {
			return null;
		}
		X509Certificate x509Certificate = null;
		try {
			ByteArrayInputStream entrada = new ByteArrayInputStream(encoded);
			// KeyStoreSpi allows no checked exception here, so a parse failure comes out as a
			// RuntimeException.
			x509Certificate = (X509Certificate) this.getCertificateFactory().generateCertificate(entrada);
			entrada.close();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return x509Certificate;
	}

	/**
	 * Retornar instancia de CertificateFactory.
	 * 
	 * @return CertificateFactory.
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	private CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException {

		CertificateFactory certFactory = null;
		if (hasBouncyCastle) {
			certFactory = CertificateFactory.getInstance("X.509", "BC"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			certFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		}
		return certFactory;
	}

	/**
	 * Retornar alias de determinado certificado.
	 * 
	 * @param certificate
	 * @return Alias.
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		// Only X.509 certificates are looked up; anything else gets null, as an unknown
		// certificate does.
		if (certificate == null || !(certificate instanceof X509Certificate)) {
			return null;
		}
		String aliasCertificado = null; // inicializando
		try {
			aliasCertificado = getAliasCertificado(this.storeName, certificate.getEncoded());
			// A blank alias from the native side becomes null, so callers see one "not found"
			// value.
			if (aliasCertificado != null && aliasCertificado.trim().length() == 0) {
				aliasCertificado = null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return aliasCertificado;
	}

	/**
	 * Retornar cadeia de um alias.
	 * 
	 * @param alias Valor de alias.
	 * @return Cadeia de certificados.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		if (alias == null || alias.equals("")) { //$NON-NLS-1$
			return null;
		}

		X509Certificate[] x509Certificates = null;
		// Returns null unless the alias is a key entry or an existing alias; both checks are
		// native calls.
		if (this.engineIsKeyEntry(alias) || this.engineIsCertificateEntry(alias)) {
			try {
				byte[][] certificates = null;
				certificates = getCadeia(storeName, alias);
				// Each chain element is parsed in order; one bad element fails the whole chain
				// with a RuntimeException.
				int certTam = certificates.length;
				x509Certificates = new X509Certificate[certTam];
				for (int i = 0; i < certTam; i++) {
					ByteArrayInputStream entrada = new ByteArrayInputStream(certificates[i]);
					x509Certificates[i] = (X509Certificate) this.getCertificateFactory().generateCertificate(
							entrada);
					entrada.close();
				}
			} catch (Exception e) {
				// Tratar exceção.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		return x509Certificates;
	}

	/**
	 * Retornar data de criação.
	 * 
	 * @param alias Valor de alias
	 * @return Data de criação.
	 */
	public Date engineGetCreationDate(String alias) {
		// No creation date is available from the store; always null.
		return null;
	}

	/**
	 * Método para recuperar a chave relacionada a um certificado.
	 * 
	 * @param alias Valor de alias.
	 * @param password Senha fraca.
	 * @return Key
	 * @throws UnrecoverableKeyException
	 */
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		if (alias == null || alias.equals("")) { //$NON-NLS-1$
			throw new UnrecoverableKeyException(messageProvider.formatMessage("keyStore.retornaChave.erro.aliasInvalido", alias)); //$NON-NLS-1$
		}
		// Verifica se existe uma chave associada este alias.
		if (this.engineIsKeyEntry(alias)) {
			// Coletar algoritmo de chave assimétrica.
			String algorithmType = ((X509Certificate) engineGetCertificate(alias)).getPublicKey().getAlgorithm();
			// Criar chave assimétrica de acordo com tipo de algoritmo.
			Key msKey = null;
			// The key object holds the alias bytes in the platform default charset as its handle,
			// not key material.
			if ("RSA".equalsIgnoreCase(algorithmType)) { //$NON-NLS-1$
				msKey = new MSRSAPrivateKey(this.storeName, alias.getBytes());
			} else if ("EC".equalsIgnoreCase(algorithmType)) { //$NON-NLS-1$
				msKey = new MSECPrivateKey(this.storeName, alias.getBytes());
			}
			// Null when the certificate's key algorithm is neither RSA nor EC.
			return msKey;
		} else {
			throw new UnrecoverableKeyException(messageProvider.getMessage("keyStore.retornaChave.erro.certificadoSemChave")); //$NON-NLS-1$
		}
	}

	/**
	 * Verificar certificado de confiança de determinado alias.
	 * 
	 * @param alias Valor de alias.
	 * @return True ou false. Não lança exceção.
	 */
	public boolean engineIsCertificateEntry(String alias) {
		if (alias == null || alias.length() == 0) {
			return false;
		}
		// True for an alias present in the store that has no associated private key.
		return existeAlias(this.storeName, alias) && !this.engineIsKeyEntry(alias);
	}

	/**
	 * Verificar se existe chave privada associada.
	 * 
	 * @param alias Valor de alias.
	 * @return True ou false.
	 */
	public boolean engineIsKeyEntry(String alias) {
		if (alias == null || alias.length() == 0) {
			return false;
		}
		// Usa nativo padronizado.
		return MSKeyStoreJNIAbstract.this.existeChaveAssociada(this.storeName, alias);
	}

	/**
	 * Método não suportado.
	 * 
	 * @param stream Canal de leitura.
	 * @param password Senha fraca.
	 */
	public void engineLoad(InputStream stream, char[] password) {

	}

	/**
	 * Método para adicionar um certificado confiável.
	 * 
	 * @param alias Valor de alias.
	 * @param certificate Certificado digital.
	 * @throws KeyStoreException
	 */
	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		// Only a non-null X.509 certificate with a non-empty RSA public key and a null alias is
		// accepted.
		if (certificate == null) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.certificadoNulo")); //$NON-NLS-1$
		}
		if (!(certificate instanceof X509Certificate)) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.certificadoX509incorreto")); //$NON-NLS-1$
		}
		// The alias must be null; any given value is rejected.
		if (alias != null) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.aliasNaoNulo")); //$NON-NLS-1$
		}
		// Verifica se a chave é RSAPublicKey
		if (!(certificate.getPublicKey() instanceof RSAPublicKey)) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.naoContemChavePublica")); //$NON-NLS-1$
		}
		if (certificate.getPublicKey().getEncoded() == null || certificate.getPublicKey().getEncoded().length == 0) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.chavePublicaVazio")); //$NON-NLS-1$
		}
		try {
			// The catch below also receives the "desconhecido" exception and rebuilds it from its
			// message text.
			if (!setCertificateEntry(this.storeName, certificate.getEncoded())) {
				throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.desconhecido")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			throw new KeyStoreException(messageProvider.getMessage(e.getMessage()));
		}
	}

	/**
	 * Método não suportado.
	 * 
	 * @param alias Valor de alias.
	 * @param key Chave protegida.
	 * @param chain Cadeia do certificado do usuário.
	 * @throws KeyStoreException
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		// Pre-encoded keys are not supported; this overload always throws.
		throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaCertificado.erro.metodoNaoSuportado")); //$NON-NLS-1$
	}

	/**
	 * Método para adicionar um certificado digital com chave privada.
	 * 
	 * @param alias Valor de alias.
	 * @param key Chave privada RSA (não aceita chaves MSRSAPrivateKey)
	 * @param password Senha fraca.
	 * @param chain Cadeia do certificado do usuário.
	 * @throws KeyStoreException
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {

		// Undefined Alias
		if (alias != null) {
			// The alias must be null; any given value is rejected before the key is looked at.
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.aliasNaoNulo")); //$NON-NLS-1$
		}

		// Verifica key
		if (key == null) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.chaveNula")); //$NON-NLS-1$
		}
		// Condição de existencia de chave.
		if (key.getEncoded() == null || key.getEncoded().length == 0) {
			// Runs before the type check, so an empty-encoded key reports chaveVazia, not naoRSA.
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.chaveVazia")); //$NON-NLS-1$
		}
		// Verifica se é chave algoritmo chamado RSA.
		if (!(key instanceof RSAPrivateKey) || (key instanceof MSRSAPrivateKey)) {
			// MSRSAPrivateKey is refused because its encoding is a store handle, not a private
			// key.
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.naoRSA")); //$NON-NLS-1$
		}

		// Senha precisa ser nula
		if (password != null && password.length > 0) {
			// Only a null or empty password is accepted.
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.senhaNaoNula")); //$NON-NLS-1$
		}

		// Chain certificates
		if (chain == null) {
			// A null chain fails; each element's type is checked below.
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.certificadoInvalido")); //$NON-NLS-1$
		}

		int len = chain.length;
		if (len == 0) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.tamanhoCadeia")); //$NON-NLS-1$
		}
		for (int i = 0; i < len; i++) {
			if (chain[i] == null) {
				// Reports the index of the first null element, e.g. 1 for {cert, null, cert}.
				throw new KeyStoreException(messageProvider.formatMessage("keyStore.adicionaChave.erro.elementoCadeiaNulo", Integer.valueOf(i))); //$NON-NLS-1$
			}
			if (!(chain[i] instanceof X509Certificate)) {
				throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.certificadoInvalido")); //$NON-NLS-1$
			}
		}

		// Store chain
		byte[][] encodedChain_ = new byte[len][0];
		try {
			for (int i = 0; i < len; i++) {
				// Codificação.
				encodedChain_[i] = chain[i].getEncoded();
			}
		} catch (CertificateEncodingException e) {
			throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.certificadoCorrumpido")); //$NON-NLS-1$
		}

		// Adicionando chave convertida.
		byte[][] msHandleArray = new byte[1][0];
		// Converted key bytes go to the native call as a one-element array; the protected-key
		// argument is always null.
		msHandleArray[0] = KeyConverter.convert(key.getEncoded());

		try {
			
			// Salvar local.
			if (!setKeyEntry(this.storeName, msHandleArray, null, encodedChain_)) {
				throw new KeyStoreException(messageProvider.getMessage("keyStore.adicionaChave.erro.microsoftKeyStore")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// Also wraps the microsoftKeyStore exception above, keeping it as the cause.
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Retornar quantidade de certificados.
	 * 
	 * @return Quantidade inteira de certificados.
	 */
	public int engineSize() {
		// Counted natively on each call, not taken from the alias cache.
		return getTotalCertificados(this.storeName);
	}

	/**
	 * Método não suportado.
	 * 
	 * @param arg0 Canal de saída.
	 * @param arg1 Senha fraca.
	 * @throws IOException
	 */
	public void engineStore(OutputStream arg0, char[] arg1) throws IOException {
		// Saving to a stream is not supported; entries exist only in the native store.
		throw new IOException(messageProvider.getMessage("keyStore.erro.metodoNaoSuportado")); //$NON-NLS-1$
	}

}
