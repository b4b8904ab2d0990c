package br.com.seldetra.jce.provider.ms.certStore;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MessageBundle;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementação da CertStoreSPI para leitura do armazenamento Microsoft.
 */

abstract class MSCertStoreJNIAbstract extends CertStoreSpi {


	/**
	 * Logger 
	 */
	private static Logger logger = Logger.getLogger(MSCertStoreJNIAbstract.class
			.getName());

	/**
	 * Mensagens padrão
	 */
	private static MessageBundle messageProvider = MessageBundle.getInstance();

	/**
	 * Verificar se possui BouncyCastle.
	 */
	private boolean hasBouncyCastle = false;
        
        /**
         * Nome do repositório do Microsoft CAPI
         */
	private String storeName = null;

	/**
	 * Retornar instancia de CertificateFactory.
	 * 
	 * @return CertificateFactory.
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	protected CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException {

		// Looks up a new factory on every call, asking for BC by name when it was registered when
		// this instance was built.
		CertificateFactory certFactory = null;
		if (hasBouncyCastle) {
			certFactory = CertificateFactory.getInstance("X.509", "BC"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			certFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		}
		return certFactory;
	}

	private MSCertStoreJNIAbstract() throws InvalidAlgorithmParameterException {
		super(null);
	}
        /**
         * Construtor.
         * @param storeName Nome do repositório Microsoft CAPI
         * @param params CertStoreParameters
         * @throws InvalidAlgorithmParameterException
         */
	protected MSCertStoreJNIAbstract(String storeName, CertStoreParameters params) throws InvalidAlgorithmParameterException {
		// params is neither kept nor read; storeName alone chooses what the native calls read.
		super(null);
                this.storeName = storeName;
		// Coletando provedores.
		Provider[] provider = Security.getProviders();
		// Iterando provedores.
		int tamProvider = provider.length;
		// Incializar.
		hasBouncyCastle = false;
		// Varrendo.
		for (int i = 0; i < tamProvider; i++) {
			// Caso possuir o BouncyCastle.
			if ("BC".equalsIgnoreCase(provider[i].getName())) { //$NON-NLS-1$
				// Matched by name, ignoring case, once per instance; a provider registered later
				// is not seen here.
				hasBouncyCastle = true;
			}
		}
		logger.log(Level.FINE, "Possui BouncyCastle: " + hasBouncyCastle); //$NON-NLS-1$
	}

	/**
	 * Retornar certificados que obdecem as regras de pesquisa.
	 * 
	 * @param sel CertSelector.
	 * @return Collection.
	 * @throws CertStoreException
	 */
	@SuppressWarnings("unchecked")
	public synchronized Collection<? extends Certificate> engineGetCertificates(CertSelector sel) throws CertStoreException {

		// A null array from the native side yields this empty collection, not an exception.
		Vector lista = new Vector();

		byte[][] todos = null;

		if ((todos = getTodosCertificados(this.storeName)) == null) {
			return lista;
		}
		try {
			ByteArrayInputStream entrada;
			int i, tamLista = todos.length;
			// With no selector, a single unparsable entry aborts the whole call with
			// CertStoreException.
			if (sel == null) {
				for (i = 0; i < tamLista; i++) {
					entrada = new ByteArrayInputStream(todos[i]);
					lista.addElement(this.getCertificateFactory().generateCertificate(entrada));
					entrada.close();
				}
			} else {
				X509Certificate obj;
				for (i = 0; i < tamLista; i++) {
					// With a selector, entries that fail to parse or are not X509Certificate are
					// skipped, so the search still returns the rest.
					try {
						entrada = new ByteArrayInputStream(todos[i]);
						obj = (X509Certificate) this.getCertificateFactory().generateCertificate(entrada);
						entrada.close();
						if (sel.match(obj)) {
							lista.addElement(obj);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		} catch (Exception e) {
			throw new CertStoreException(messageProvider.formatMessage("certStore.getCertificados.erro.limitacaoDoProvider", e.getMessage())); //$NON-NLS-1$
		}
		return lista;
	}

	/**
	 * Returns the store's CRLs matching sel, or all of them when sel is null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Collection<? extends CRL> engineGetCRLs(CRLSelector sel) throws CertStoreException {

		Vector lista = new Vector();

		byte[][] todasAsLCRs = null;

		// Same contract as engineGetCertificates: null from native means empty, and no selector
		// means all or nothing.
		if ((todasAsLCRs = getTodasLCRs(this.storeName)) == null) {
			return lista;
		}

		try {
			ByteArrayInputStream entrada;
			int i, tam = todasAsLCRs.length;
			if (sel == null) {
				for (i = 0; i < tam; i++) {
					entrada = new ByteArrayInputStream(todasAsLCRs[i]);
					lista.addElement(this.getCertificateFactory().generateCRL(entrada));
					entrada.close();
				}
			} else {
				X509CRL obj;
				for (i = 0; i < tam; i++) {
					// Entries that fail to parse or are not X509CRL are dropped rather than
					// failing the search.
					try {
						entrada = new ByteArrayInputStream(todasAsLCRs[i]);
						obj = (X509CRL) getCertificateFactory().generateCRL(entrada);
						entrada.close();
						if (sel.match(obj)) {
							lista.addElement(obj);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		} catch (Exception e) {
			throw new CertStoreException(messageProvider.formatMessage("certStore.getLCRs.erro.naoPodeCriarInstanciaX509LC", e.getMessage())); //$NON-NLS-1$
		}
		return lista;
	}

	// ***************************Métodos nativos**************************

	/**
	 * Retornar todos os certificados de um armazenamento.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @return Array.
	 */
	private native byte[][] getTodosCertificados(String storeName);

	/**
	 * Retornar todas as LCRs de um armazenamento.
	 * 
	 * @param storeName Nome do armazenamento.
	 * @return Array.
	 */
	private native byte[][] getTodasLCRs(String storeName);
}
