/*
 * Configures JVM-wide TLS settings for HTTPS clients in two ways: by setting javax.net.ssl system
 * properties, or by loading key and trust stores from files and installing a socket factory built
 * from them as the HttpsURLConnection default. The setSSLParams overloads fill in default store
 * types and funnel into the six-argument version. That version builds key managers and trust
 * managers, passes them to createSSLSocketFactory for a TLS context, and turns the checked
 * security and I/O exceptions into the package's own exception types. The setters change
 * process-wide state, so the last call made on any thread is the one every thread sees.
 */
package br.com.seldetra.comuns.net.util;

import br.com.seldetra.comuns.BRyNET.RegistroDepuracao;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirKeystore;
import br.com.seldetra.comuns.net.excecoes.ExcecaoInicializaoSSL;
import br.com.seldetra.comuns.net.excecoes.ExcecaoLeituraArquivo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

	/**
	 * Sets the trust-store properties for the whole JVM; a null argument makes System.setProperty
	 * throw NullPointerException.
	 */
	public static void setSSLTrustStore (String trustStore, String trustStorePassword){
		System.setProperty( "javax.net.ssl.trustStore", trustStore);
		System.setProperty( "javax.net.ssl.trustStorePassword", trustStorePassword);
	}

	/**
	 * The key store named here is the one offered for client certificate authentication; the type
	 * must name a KeyStore format such as pkcs12, which the two-argument overload supplies.
	 */
	public static void setCertificateAuthenticationKeyStore( String keyStore, String keyStorePassword, String keyStoreType){
		System.setProperty( "javax.net.ssl.keyStore", keyStore );
		System.setProperty( "javax.net.ssl.keyStorePassword", keyStorePassword );
		System.setProperty( "javax.net.ssl.keyStoreType", keyStoreType );
	}

	public static void setCertificateAuthenticationKeyStore( String keyStore, String keyStorePassword ){
		setCertificateAuthenticationKeyStore(keyStore, keyStorePassword, "pkcs12" );
	}	

	public static void setAllowUnsafeRenegotiation( boolean permitir ){
		System.setProperty( "sun.security.ssl.allowUnsafeRenegotiation", Boolean.toString( permitir ));
	}
	
	/**
	 * Only HttpsURLConnection instances created after this call pick up the factory; connections
	 * that already exist keep theirs.
	 */
	public static void setDefaultSSLSocketFactory( SSLSocketFactory sslSocketfactory ){
		HttpsURLConnection.setDefaultSSLSocketFactory( sslSocketfactory );
	}
	
	public static void setSSLParams(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword) throws ExcecaoAbrirKeystore, ExcecaoLeituraArquivo, ExcecaoInicializaoSSL{
		setSSLParams(keyStore, keyStorePassword, "pkcs12", trustStore, trustStorePassword);
	}
	
	public static void setSSLParams(String keyStore, String keyStorePassword, String keyStoreType, String trustStore, String trustStorePassword) throws ExcecaoAbrirKeystore, ExcecaoLeituraArquivo, ExcecaoInicializaoSSL{
		setSSLParams(keyStore, keyStorePassword, keyStoreType, trustStore, trustStorePassword, "JKS");
	}
	
	/**
	 * Loads each store only when its path is non-null and non-empty, so either side can be left
	 * out. For example, with keyStore "c.p12", keyStoreType null and trustStore "", the key store
	 * is read as pkcs12, tms stays null and the TLS context falls back to the provider's default
	 * trust managers. The matching password must be non-null whenever its path is given, because
	 * toCharArray is called on it.
	 */
	public static void setSSLParams(String keyStore, String keyStorePassword, String keyStoreType, String trustStore, String trustStorePassword, String trustStoreType) throws ExcecaoAbrirKeystore, ExcecaoLeituraArquivo, ExcecaoInicializaoSSL{
		String ks = "pkcs12";
		String ts = "JKS";
		KeyManagerFactory kmf = null;
		TrustManagerFactory tmf = null;
		KeyStore kstore = null;
		try {
			// A null or empty type keeps the pkcs12 default; the trust store type likewise falls
			// back to JKS.
			if( keyStoreType != null && !"".equals(keyStoreType) ){
				ks = keyStoreType;
			}
			if( trustStoreType != null && !"".equals(trustStoreType)) {
				ts = trustStoreType;
			} 
			if( keyStore != null && !"".equals( keyStore ) ){ 
				kstore = KeyStore.getInstance(ks);
				FileInputStream kfis = new FileInputStream(keyStore);
				try {
					kstore.load(kfis, keyStorePassword.toCharArray());
				} finally {
					// Closing in finally releases the file handle even when load fails on a wrong
					// password or a corrupt file.
					kfis.close();
				}
	
				// The store password is also used to unlock the private keys, so a key entry
				// protected by a different password fails with UnrecoverableKeyException.
				kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(kstore, keyStorePassword.toCharArray()); 
			}
		
			if( trustStore != null && !"".equals( trustStore ) ){
				// kstore is reused for the trust store; the key manager factory was already
				// initialized from the earlier instance, so reassigning the variable does not
				// affect it.
				kstore = KeyStore.getInstance(ts);
				FileInputStream tfis = new FileInputStream(trustStore);
				try {
					kstore.load(tfis, trustStorePassword.toCharArray());
				} finally {
					tfis.close();
				}

				tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(kstore);
			}
			// Null arrays are passed on to SSLContext.init, which then uses the installed
			// providers' default managers for that side.
			KeyManager[] kms = null;
			if( kmf != null ){
				kms = kmf.getKeyManagers();
			}
			TrustManager[] tms = null;
			if( tmf != null ){
				tms = tmf.getTrustManagers();
			}
			SSLSocketFactory ssF = null;

			ssF = createSSLSocketFactory(kms, tms);
			
			RegistroDepuracao.registrar("Setando nova SSLSocketFactory: cert["+keyStore+"], trustStore["+trustStore+"]");
			setDefaultSSLSocketFactory( ssF );

		} catch (KeyStoreException e) {
			// Failures map to three types: store format, certificate and key recovery problems
			// become ExcecaoAbrirKeystore, file I/O becomes ExcecaoLeituraArquivo, and missing
			// algorithms or context setup errors become ExcecaoInicializaoSSL.
			throw new ExcecaoAbrirKeystore(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoInicializaoSSL(e);
		} catch (CertificateException e) {
			throw new ExcecaoAbrirKeystore(e);
		} catch (FileNotFoundException e){
			throw new ExcecaoLeituraArquivo(e);
		} catch (IOException e) {
			throw new ExcecaoLeituraArquivo(e);
		} catch (UnrecoverableKeyException e) {
			throw new ExcecaoAbrirKeystore(e);
		} catch (KeyManagementException e) {
			throw new ExcecaoInicializaoSSL(e);
		}
		
	}

	/**
	 * Builds a new TLS context on every call, using the default SecureRandom through the null
	 * third argument, and returns its socket factory; a null manager array selects the provider
	 * default for that role.
	 */
	private static SSLSocketFactory createSSLSocketFactory( KeyManager[] keyManager, TrustManager[] trustManager ) throws KeyManagementException, NoSuchAlgorithmException{
		SSLContext sslContext = SSLContext.getInstance( "TLS" );
		sslContext.init( keyManager, trustManager, null);
		return sslContext.getSocketFactory();
		
	}
	
	public static SSLSocketFactory getSSLSocketFactorySemValidacao() throws ExcecaoInicializaoSSL{
		TrustManager[] trustManager = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] cadeia, String tipo) {
			}
			public void checkServerTrusted(X509Certificate[] cadeia, String tipo) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		try {
			return createSSLSocketFactory(null, trustManager);
		} catch (KeyManagementException e) {
			throw new ExcecaoInicializaoSSL( e );
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoInicializaoSSL( e );
		}
	}

}
