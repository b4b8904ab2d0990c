/*
 * Loads and checks the native Windows library behind the provider. The static initializer reads
 * the expected version from bry_jce_msks.properties. load then requires Windows, loads the 32- or
 * 64-bit library chosen by the JVM data model, and compares that version with the one the loaded
 * library reports through ContextoSistemaJNI. A separate check reads the jar's PKCS#7 signature
 * block and matches the signer certificate against a fixed subject name and serial number.
 */
package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import br.com.seldetra.comuns.bibliotecaNativa.BibliotecaNativa;
import br.com.seldetra.jce.provider.ms.ContextoSistemaJNI;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs.PKCS7;

public final class ProviderLoader {

	private static Logger logger = Logger.getLogger(ProviderLoader.class.getName());
	
	// Bibliotecas Nativas
	private static final String LIB_WIN32 = "BRy-JCE-MSKS-JNI-win32";
	private static final String LIB_WIN64 = "BRy-JCE-MSKS-JNI-win64";
	
	/**
	 * Atributo public e statico que informa a versao da lib utilizada 
	 */
	public static final String version;
	
	
	/**
	 * Mensagem de erro de instalação inválida.
	 */
	private static String invalidJarMessage;
	
	static {
		
		
		Properties versionProp = new Properties();
		InputStream versionStream = ProviderLoader.class.getClassLoader().getResourceAsStream("bry_jce_msks.properties");
		// An IOException is rethrown unchecked, so class initialization fails and the class cannot
		// be used afterwards.
		try {
			versionProp.load(versionStream);
		}
		catch (IOException e) {
			System.out.println("Erro ao obter arquivo de configuração!");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			if (versionStream != null) {
				try {
					versionStream.close();
				}
				catch (IOException ignored) {
				}
			}
		}
		
		// Without the key the version is x.x.x.x, which has no -SNAPSHOT suffix, so load fails
		// unless the library reports exactly that string.
		version = versionProp.getProperty("projeto.versao", "x.x.x.x");
	
		
		// Used as the prefix of every CertificateException message thrown by verifySignature.
		invalidJarMessage = "Jar invalido! Não fo assinado pela Acme Sistemas Ltda.";
		
	}	
	
	/**
	 * Carrega a lib
	 * @throws Throwable
	 */
	public static void load() throws Throwable {
		
		//0 Windows Validation
		        if (!KeyUtils.isWindows){
		        		// KeyUtils.isWindows is false when os.name starts with anything else or
		        		// could not be read.
		        		throw new Exception("O provider JCE Assembla pode ser executado somente em um sistema operacional Windows.");
		        }
				
		
		//1 load
				loadNativeLibrary();
				
				// The helper call above has already loaded through BibliotecaNativa for a 32 or 64
				// data model. System.loadLibrary then loads by name, and only if it throws does a
				// second helper call decide. Any other data model value, including null, leaves
				// loaded false.
				boolean loaded = false;
				
				try{
					boolean is32 = "32".equals(KeyUtils.arch);
					boolean is64 = "64".equals(KeyUtils.arch);
		
					if (is32){
						System.loadLibrary(LIB_WIN32);
						loaded = true;
					} else if (is64){
						System.loadLibrary(LIB_WIN64);
						loaded = true;
					}
				
				} catch (Throwable e) {
					loaded = loadNativeLibrary();
				}
				
				if (!loaded) {
					throw new RuntimeException("Arquitetura não suportada!");
				}
				
		//2 Valida Version
				{
					// The library must already be loaded for this check. For example, expected
					// 1.2-SNAPSHOT against a library reporting 1.1 only logs, while expected 1.2
					// against 1.1 throws.
					ContextoSistemaJNI contextoSistema = new ContextoSistemaJNI();

					
					logger.warning("Versão do Provider: "+version);
					logger.warning("Versão da DLL: "+contextoSistema.getVersaoDll());
					
					if (!version.equals(contextoSistema.getVersaoDll())) {
						if(version.contains("-SNAPSHOT")) {
							logger.severe("Versão da DLL é incompativel! Esperado: " + version + " - Utilizada: " + contextoSistema.getVersaoDll());
						}
						else {
							throw new RuntimeException("Versão da DLL é incompativel! Esperado: " + version + " - Utilizada: " + contextoSistema.getVersaoDll());
						}
					}
				}
		
	}

        private static void checkWindows() throws Exception {
	        
            if (!KeyUtils.isWindows){
        		throw new Exception("O provider JCE Assembla pode ser executado somente em um sistema operacional Windows.");
            }
	}


	private static void verifySignature() throws Exception {

		PKCS7 pkcs7;
		
		{
			InputStream is;
			
			if((is = new ProviderLoader().getClass().getResourceAsStream("/META-INF/BRYASSCO.RSA")) == null)
				throw new CertificateException(invalidJarMessage + (logger.isLoggable(Level.SEVERE)?" - 1":""));
			
			// The buffer is sized from available() and filled by that many single-byte reads.
			byte[] pkcs7Bytes = new byte[is.available()];

			for(int i = 0, ii = is.available(); i < ii; i++)
				pkcs7Bytes[i] = (byte)is.read(); 
				
			String dnCertificadoAssinatura ="CN=Acme Sistemas Ltda, OU=Desenvolvimento, OU=Digital ID Class 3 - Microsoft Software Validation v2, O=Acme Sistemas Ltda, L=Florianopolis, ST=Santa Catarina, C=BR";

			BigInteger serialCertificadoAssinatura = new BigInteger("163356629401152671848680062445474080192");
			
			pkcs7 = new PKCS7(pkcs7Bytes);
			
			X509Certificate cert = null;
			
			X509Certificate[] cadeia = pkcs7.getCertificates();
			
			logger.log(Level.FINE, "Tamanho cadeia encontrada: " + cadeia.length);
			
			if(cadeia.length != 3)
				throw new CertificateException(invalidJarMessage + (logger.isLoggable(Level.SEVERE)?" - 2":""));
			
			
			// With FINE logging off, the first subject containing the expected name wins. With it
			// on, the loop runs to the end and logs every subject, so the last match wins.
			for(X509Certificate c: cadeia) {
				String dn = c.getSubjectDN().getName();
				
				if(dn.contains("Acme")) {
					cert = c;
					if(!logger.isLoggable(Level.FINE))
						break;
				}
				
				logger.log(Level.FINE, dn);
				
			}
			
			if(cert == null) 
				throw new CertificateException(invalidJarMessage + (logger.isLoggable(Level.SEVERE)?" - 3":""));
			
			String dnCertificado     = cert.getSubjectDN().getName();
			BigInteger serialCertificado = cert.getSerialNumber();
				
			logger.log(Level.FINE, "dnCertificadoAssinatura: " + dnCertificado);
			logger.log(Level.FINE, "serialCertificadoAssinatura: " + serialCertificado);

			// Both the subject string and the serial must equal the constants exactly.
			if(!dnCertificadoAssinatura.equals(dnCertificado) ||
				!serialCertificadoAssinatura.equals(serialCertificado))
				throw new CertificateException(invalidJarMessage + (logger.isLoggable(Level.SEVERE)?" - 4":""));
			
		}		

	}
	
	/**
	 * Returns true once BibliotecaNativa has been asked to load the one library matching the data
	 * model, and false without loading for other values. Exceptions from the loader propagate to
	 * load.
	 */
	private static boolean loadNativeLibrary() throws java.lang.Throwable {
		
		boolean loaded = false;
		
		boolean is32 = "32".equals(KeyUtils.arch); 
		boolean is64 = "64".equals(KeyUtils.arch);
		
		if (is32){
			BibliotecaNativa.carregarBibliotecas("msks", version, null, new String[]{LIB_WIN32});
			loaded = true;
		} else if (is64){
			BibliotecaNativa.carregarBibliotecas("msks", version, null, new String[]{LIB_WIN64});
			loaded = true;
		} 
		return loaded;
	}
	
	
	
	/** No Constructor public intencional **/
	private ProviderLoader() {
		
	}
	
}
