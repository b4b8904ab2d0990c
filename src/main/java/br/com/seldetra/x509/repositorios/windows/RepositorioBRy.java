/*
 * Presents the certificate stores of the provider registered as "bry-jce-msks" (MY, ADDRESSBOOK,
 * CA, ROOT) as one repository. A static block registers the provider, and getInstance builds the
 * single instance that loads the stores. Alias, key and certificate lookups call getKeyStore,
 * which fetches the key store again from the locator each time and keeps it in ksMyOther. Imports
 * read entries from RepositorioArquivo and write them through a fresh KeyStoreSpi. Chain lookups
 * try the chains stored under an alias first, then fall back to a recursive issuer search over the
 * CA and ROOT cert stores.
 */
package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.jce.provider.ms.BRyJCEMSKSProvider;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreMYJNI;
import br.com.seldetra.x509.certificado.X509CertSelector;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.FabricaDeKeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.KeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Singleton repository implementing IRepositorio; instances come only from getInstance because the
 * constructor is private.
 */
@SuppressWarnings({ "unused", "deprecation" })
public class RepositorioBRy implements IRepositorio {

	// Shared instance, assigned only after the constructor finishes without throwing.
	private static RepositorioBRy repositorio;
	private Hashtable<String, Boolean> aliases;
	// Locator from FabricaDeKeyStoreLocator; getKeyStore asks it for the provider's key store on
	// every call.
	private KeyStoreLocator msKsLocator;
	// Key store used for alias, certificate, key and deletion lookups; getKeyStore reassigns it,
	// so later direct uses in the same method see the store just fetched.
	private KeyStore ksMyOther;
	// These three stores are loaded once in the constructor and never refreshed afterwards, unlike
	// ksMyOther.
	private KeyStore ksADDRESSBOOK;
	private KeyStore ksCA;
	private KeyStore ksROOT;
	// Holds the four stores in the order ksMyOther, ADDRESSBOOK, CA, ROOT, which is the order
	// getCadeiaCertificacao(String) scans them.
	private List<KeyStore> keyStores;
	
	// Store names used as CertStore types by getTodosCertificados(TipoRepositorioEnum).
	public static final String PESSOAL   = "MY";
	public static final String OUTROS    = "ADDRESSBOOK";
	public static final String AC        = "CA";
	public static final String AC_RAIZ   = "ROOT";
	// Last CertStore created by getCertStore(); each call replaces it.
	private CertStore certStore;

	static {
		// Adds the provider only when none with this name is registered, so loading the class
		// twice does not register a duplicate; it must exist before any getInstance(...,
		// "bry-jce-msks") call, which otherwise fails with NoSuchProviderException.
		if (Security.getProvider("bry-jce-msks") == null) {
			Security.addProvider(new BRyJCEMSKSProvider());
		}
	}

	// Only forces construction, so running the class shows whether the provider and all four
	// stores load; a failure surfaces as IllegalStateException.
	public static void main(String[] args) {
		RepositorioBRy.getInstance();
	}

	private RepositorioBRy() {
		// Any failure is printed and rethrown, so no instance is kept and a later call tries again.
		try {
			// The provider is loaded through the locator before the key store is requested,
			// because getKeyStore names the same provider.
			msKsLocator = FabricaDeKeyStoreLocator.getKeyStoreLocator();
			msKsLocator.carregarProvider("bry-jce-msks");
			ksMyOther = msKsLocator.getKeyStore("bry-jce-msks");
			
			// A KeyStore must be loaded before use or its methods throw KeyStoreException;
			// load(null, null) initialises it without an input stream or password.
			ksADDRESSBOOK = KeyStore.getInstance("ADDRESSBOOK", "bry-jce-msks");
			ksADDRESSBOOK.load(null, null);
			
			ksCA = KeyStore.getInstance("CA", "bry-jce-msks");
			ksCA.load(null, null);
			
			ksROOT = KeyStore.getInstance("ROOT", "bry-jce-msks");
			ksROOT.load(null, null);
			// The initial capacity is only a sizing hint; the list grows to hold all four stores.
			keyStores = new ArrayList<KeyStore>(3);
			keyStores.add(ksMyOther);
			keyStores.add(ksADDRESSBOOK);
			keyStores.add(ksCA);
			keyStores.add(ksROOT);
			
		} catch (ExcecaoCarregandoKeyStore e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	// Builds the instance on first call and returns the same object afterwards.
	public static RepositorioBRy getInstance() {
		if (repositorio == null) {
			repositorio = new RepositorioBRy();
		}
		return repositorio;
	}
	// Imports every alias of a file repository. Key entries are read with the same senha that
	// opened the file, and other entries are read as trusted certificates. The loop stops at the
	// first alias that fails, so aliases already written stay in the store; for example, if the
	// second of three aliases fails, only the first has been added.
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha); 
		List<String> aliases = arquivo.getTodosAlias();
		for (String alias : aliases) {
			boolean keyEntry = arquivo.isKeyEntry(alias);
			KeyStore.Entry entry = null;
			if(keyEntry){
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			}else{
				entry = arquivo.getTrustedCertificateEntry(alias);
			}
			if(entry == null){
				throw new ExcecaoAliasNaoEncontrado();
			}
			try {
				// Each entry is written through a newly loaded SPI with a null alias and an empty
				// password rather than senha; any KeyStoreException is wrapped as
				// ExcecaoX509Repositorio.
				this.getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
			} catch (KeyStoreException e) {
				throw new ExcecaoX509Repositorio(e);
			}
		}
	}
	
	// Same import as the String variant, reading the file repository from a byte array.
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha); 
		List<String> aliases = arquivo.getTodosAlias();
		for (String alias : aliases) {
			boolean keyEntry = arquivo.isKeyEntry(alias);
			KeyStore.Entry entry = null;
			if(keyEntry){
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			}else{
				entry = arquivo.getTrustedCertificateEntry(alias);
			}
			if(entry == null){
				throw new ExcecaoAliasNaoEncontrado();
			}
			try {
				this.getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
			} catch (KeyStoreException e) {
				throw new ExcecaoX509Repositorio(e);
			}
		}
	}

	// Same import as the String variant, reading the file repository from a stream.
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha); 
		List<String> aliases = arquivo.getTodosAlias();
		for (String alias : aliases) {
			boolean keyEntry = arquivo.isKeyEntry(alias);
			KeyStore.Entry entry = null;
			if(keyEntry){
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			}else{
				entry = arquivo.getTrustedCertificateEntry(alias);
			}
			if(entry == null){
				throw new ExcecaoAliasNaoEncontrado();
			}
			try {
				this.getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
			} catch (KeyStoreException e) {
				throw new ExcecaoX509Repositorio(e);
			}
		}
	}

	// Imports a single alias; opening the file and writing the entry are split so the byte-array
	// and stream variants share the private method.
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionar(arquivo, alias, senha);
	}

	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionar(arquivo, alias, senha);
	}

	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionar(arquivo, alias, senha);
	}

	// Reads one alias from an opened file repository as a key entry (needs senha) or as a trusted
	// certificate. A null entry means the alias was not found and raises ExcecaoAliasNaoEncontrado
	// before anything is written.
	private void adicionar(RepositorioArquivo arquivo, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio{
		boolean keyEntry = arquivo.isKeyEntry(alias);
		KeyStore.Entry entry = null;
		if(keyEntry){
			entry = arquivo.getPrivateKeyEntry(alias, senha);
		}else{
			entry = arquivo.getTrustedCertificateEntry(alias);
		}
		if(entry == null){
			throw new ExcecaoAliasNaoEncontrado();
		}
		try {
			this.getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	
	// Imports a private key from the file but stores it with the caller's chain instead of the
	// chain held in the file.
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionarComCadeia(arquivo, alias, senha, cadeia);
	}
	
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionarComCadeia(arquivo, alias, senha, cadeia);
	}
	
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		adicionarComCadeia(arquivo, alias, senha, cadeia);
	}
	
	// Accepts only key entries: for a trusted-certificate alias, entry stays null and
	// ExcecaoAliasNaoEncontrado is thrown. The private key is kept and the file's chain is
	// discarded.
	private void adicionarComCadeia(RepositorioArquivo arquivo, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		boolean keyEntry = arquivo.isKeyEntry(alias);
		KeyStore.PrivateKeyEntry entry = null;
		if(keyEntry){
			entry = arquivo.getPrivateKeyEntry(alias, senha);
		}
		if(entry == null){
			throw new ExcecaoAliasNaoEncontrado();
		}
		// Converts the chain in its given order; a null cadeia fails here with
		// NullPointerException.
		java.security.cert.X509Certificate[] certsCadeia = new java.security.cert.X509Certificate[cadeia.length];
		for (int i = 0; i < cadeia.length; i++){
			certsCadeia[i] = cadeia[i].getX509Certificate();
		}
		// The JDK constructor throws IllegalArgumentException for an empty chain, for mixed
		// certificate types, or when the key algorithm differs from that of cadeia[0]'s public
		// key, so cadeia[0] must be the certificate of this key.
		entry = new KeyStore.PrivateKeyEntry(entry.getPrivateKey(), certsCadeia);
		
		try {
			this.getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
		
	// Matches the certificate against ksMyOther as last fetched, without refreshing it; KeyStore
	// returns null when no entry matches.
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			return ksMyOther.getCertificateAlias(certificado.getX509Certificate());
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e.getMessage(),e);
		}
	}

	// Returns an empty list when the alias is absent from the refreshed key store. Otherwise it
	// appends, in store order, every chain stored under that alias in any of the four stores, so
	// the same certificate can appear more than once. Any failure is wrapped as
	// ExcecaoX509Repositorio.
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		Certificate[] certChain = null;
		try{
			if(this.getKeyStore().containsAlias(alias)){

				for(KeyStore ks: keyStores){					
					certChain = ks.getCertificateChain(alias);
					if (certChain != null) {
						for (Certificate cert : certChain) {
							cadeia.add(new X509Certificado(cert));
						}
					}
				}				
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e.getMessage(),e);
		}
		return cadeia;    
	}

	
	// Falls back to issuer search when no chain is stored under the certificate's alias. The
	// certificates collected in the HashSet are appended in no fixed order, and the starting
	// certificate itself is not included.
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado x509Certificado) throws ExcecaoX509Repositorio {
		String alias = this.getAlias(x509Certificado);		
		List<X509Certificado> cadeia = this.getCadeiaCertificacao(alias);		
		if(cadeia.isEmpty()){			
			Set<X509Certificado> retorno = new HashSet<X509Certificado>();
			// At each step CA is searched before ROOT, so an issuer found in CA is taken even if
			// ROOT also holds it.
			this.getCadeiaCertificacao(x509Certificado,retorno, this.getCertStore("CA") , this.getCertStore("ROOT"));
			cadeia.addAll(retorno);
		}
		return cadeia;
	}
	
	private void getCadeiaCertificacao(X509Certificado x509Certificado, Set<X509Certificado> retorno, CertStore...certStores) throws ExcecaoX509Repositorio {
		if(!x509Certificado.isAutoAssinado()){
			X509CertSelector certSelector = new X509CertSelector();
			certSelector.setSubject(x509Certificado.getEmissor());
			boolean encontrou = false;
			for(int i = 0; !encontrou && i < certStores.length; i++){
				CertStore cs = certStores[i];
				try {
					@SuppressWarnings("unchecked")
					Collection<Certificate> cert = (Collection<Certificate>) cs.getCertificates(certSelector);
					// Only the first match is used; if no store holds a match, the walk ends here
					// without error.
					if (cert != null && !cert.isEmpty()){
						X509Certificado certificado = null;
						certificado = new X509Certificado(cert.iterator().next());
						// add returns false when the set already holds an equal certificate;
						// recursion then stops, which keeps an issuer loop from recursing forever.
						if (retorno.add(certificado)) {
							//adiciona a cadeia a partir do certificado encontrado.
							this.getCadeiaCertificacao(certificado,retorno, certStores);
						}
						encontrou = true;
					}
				} catch (CertStoreException e) {
					throw new ExcecaoX509Repositorio(e.getMessage(),e);
				}
			}
		}
	}

	// Creates a new CertStore on each call, with the store name as the CertStore type and an empty
	// collection as parameters; any failure, including an unknown type, is wrapped.
	public CertStore getCertStore(String tipo) throws ExcecaoX509Repositorio {
		try{
			CertStore store = CertStore.getInstance(tipo, new CollectionCertStoreParameters(),"bry-jce-msks");
			return store;
		}catch(Exception e){
			throw new ExcecaoX509Repositorio(e.getMessage(), e);
		}
	}

	// Returns null when the alias is absent; every failure, lookup errors included, is reported as
	// ExcecaoAliasNaoEncontrado.
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
		X509Certificado cc = null;
		try {
			if(this.getKeyStore().containsAlias(alias)){

				Certificate c = ksMyOther.getCertificate(alias);
				cc = new X509Certificado(c, alias);
			}
		} catch (Exception e) {
			throw new ExcecaoAliasNaoEncontrado(e.getMessage(), e);
		}
		return cc;
	}

	// Searches the MY store by serial number and issuer DN; returns null when nothing matches and
	// the first match when several do.
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio {
		X509Certificado certificado = null;
		CertStore cs = this.getCertStore("MY");
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setSerialNumber(serial);
		certSelector.setIssuer(emissorDN);
		try {
			@SuppressWarnings("unchecked")
			Collection<Certificate> cert = (Collection<Certificate>) cs.getCertificates(certSelector);
			if (cert != null && !cert.isEmpty()){
				certificado = new X509Certificado(cert.iterator().next());
			}
		} catch (CertStoreException e) {
			throw new ExcecaoX509Repositorio(e.getMessage(),e);
		}
		return certificado;
	}

	// A null senha is passed as a null char array; returns null when the alias is absent. An
	// unrecoverable key maps to ExcecaoChavePrivadaIrrecuperavel, and the other failures map to
	// ExcecaoX509Repositorio.
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel,ExcecaoX509Repositorio {
		PrivateKey chave = null;
		try {
			if(this.getKeyStore().containsAlias(alias)){
				chave = (PrivateKey) ksMyOther.getKey(alias, senha != null ? senha.toCharArray() : null);
			}
		} catch (UnrecoverableKeyException e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return chave;
	}

	// Returns null when the alias has no certificate.
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
		PublicKey chavePublica = null;
		try {
			Certificate cer = this.getKeyStore().getCertificate(alias);
			if(cer != null){
				chavePublica = cer.getPublicKey();
			}
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return chavePublica;
	}

	// Fetches the key store from the locator on each call, so entries changed by other means are
	// seen, and stores it in ksMyOther for the calling method's later direct use.
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio{
		ksMyOther = msKsLocator.getKeyStore("bry-jce-msks");
		return ksMyOther;
	}

	// Creates a MY CertStore with null parameters and caches it in certStore, replacing the
	// previous one.
	public CertStore getCertStore() throws ExcecaoX509Repositorio{
		try {
			certStore = CertStore.getInstance("MY", null , "bry-jce-msks");
		} catch (InvalidAlgorithmParameterException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (NoSuchProviderException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return certStore;
	}

	// Returns a new SPI loaded with null stream and password on each call; imports write through
	// it rather than through ksMyOther.
	public KeyStoreSpi getKeyStoreSpi(){
		MSKeyStoreMYJNI msKsSPI = new MSKeyStoreMYJNI();
		msKsSPI.engineLoad(null, null);
		return msKsSPI;
	}

	// Counts the entries of the freshly fetched key store.
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().size();
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// Returns null for an absent alias. A null senha, or a trusted-certificate alias that fails
	// the cast, raises a runtime exception that the last catch wraps as ExcecaoX509Repositorio.
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String senha) throws ExcecaoX509Repositorio {
		try {
			return (KeyStore.PrivateKeyEntry) this.getKeyStore().getEntry(alias,new KeyStore.PasswordProtection(senha.toCharArray()));
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (UnrecoverableEntryException e) {
			throw new ExcecaoX509Repositorio(e);
		}catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// The argument is not used; the provider is the same for every alias.
	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
		return this.getKeyStore().getProvider();
	}

	// The argument is not used; the provider is the same for every certificate.
	public Provider getProvider(X509Certificado alias) throws ExcecaoX509Repositorio {
		return this.getKeyStore().getProvider();
	}

	// Copies the aliases in the order the provider enumerates them.
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		List<String> aliases = new ArrayList<String>();
		Enumeration<String> aliasesEnum = null;
		try {
			aliasesEnum = this.getKeyStore().aliases();
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		while (aliasesEnum.hasMoreElements()) {
			aliases.add((String) aliasesEnum.nextElement());
		}
		return aliases;	
	}

	// The HashSet merges equal certificates stored under different aliases, so the list can be
	// shorter than the alias count, and its order is not kept.
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		Set<X509Certificado> certificados = new HashSet<X509Certificado>();
		try {
			Enumeration<String> aliases = this.getKeyStore().aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				Certificate certificado = ksMyOther.getCertificate(alias);
				if(certificado != null){
					certificados.add(new X509Certificado(certificado, alias));
				}
			}
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return new ArrayList<X509Certificado>(certificados); 
	}

	// A null tipo makes the switch throw NullPointerException before any case; the default branch
	// runs only for a constant not listed here. getCertificates(null) asks the store for all of
	// its certificates, and null elements are skipped.
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		
		Set<X509Certificado> certificados =  null;
		try {
			CertStore cs = null;
			
			switch (tipo) {
			
			case PESSOAL://Certificados da Pasta MY do Repositório do Windows
				cs = repositorio.getCertStore(PESSOAL);
				break;
			case OUTROS:
				cs = repositorio.getCertStore(OUTROS);
				break;
			case AC:
				cs = repositorio.getCertStore(AC);
				break;
			case RAIZ:
				cs = repositorio.getCertStore(AC_RAIZ);
				break;
			default:
				throw new NullPointerException("Tipo de Repositorio não deve ser nulo");
			}
			
			@SuppressWarnings("unchecked")
			Collection<X509Certificate> certs = (Collection<X509Certificate>) cs.getCertificates(null);
			
			certificados = new HashSet<X509Certificado>();
			for (X509Certificate x509Certificate : certs) {
				if (x509Certificate != null) {
					certificados.add(new X509Certificado(x509Certificate));
				}
			}
			} catch (CertStoreException e) {
				throw new ExcecaoX509Repositorio("Erro ao obter certificados do repositório " + tipo + ": " + e.getMessage(), e);
			}
		return new ArrayList<X509Certificado>(certificados);
	}

	// Trusted-certificate entries are read without protection, so null is passed; returns null
	// when the alias is absent.
	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return (KeyStore.TrustedCertificateEntry) this.getKeyStore().getEntry(alias,null);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (UnrecoverableEntryException e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// The receiver getKeyStore() is evaluated before the argument, so the alias lookup uses the
	// key store just fetched.
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().containsAlias(ksMyOther.getCertificateAlias(cert.getX509Certificate()));
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// Satisfies IRepositorio; the stores are already loaded by the constructor.
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
		//Nenhuma inicialização é necessária para este repositório
	}

	public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// Resolves the certificate to its alias with getAlias, then tests that alias.
	public boolean isCertificateEntry(X509Certificado cer) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().isCertificateEntry(this.getAlias(cer));
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}	
	}

	// Resolves the certificate to its alias with getAlias, then tests that alias.
	public boolean isKeyEntry(X509Certificado cer) throws ExcecaoX509Repositorio {
		try {
			return this.getKeyStore().isKeyEntry(this.getAlias(cer));
		} catch (KeyStoreException e) {
			throw new ExcecaoX509Repositorio(e);
		}	
	}

	// getCertificado refreshes ksMyOther before the delete; both branches delete the entry,
	// whatever its kind. Every failure, including ExcecaoAliasNaoEncontrado from getCertificado,
	// is wrapped as ExcecaoX509Repositorio.
	public void remover(String alias) throws ExcecaoX509Repositorio {
		try {
			getCertificado(alias);
			if(ksMyOther.isCertificateEntry(alias)){
				ksMyOther.deleteEntry(alias);
			}else {
				ksMyOther.deleteEntry(alias);
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	// Works on ksMyOther as last fetched, without refreshing it, because getAlias does not call
	// getKeyStore.
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try{
			String alias = getAlias(certificado);
			if(ksMyOther.isCertificateEntry(alias)){
				ksMyOther.deleteEntry(alias);
			}else {
				ksMyOther.deleteEntry(alias);
			}
		}catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}

	}

	// Returns the provider of the freshly fetched key store, as the alias-taking overloads do.
	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		return this.getKeyStore().getProvider();
	}
}
