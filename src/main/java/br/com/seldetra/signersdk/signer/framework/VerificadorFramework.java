package br.com.seldetra.signersdk.signer.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.cms.BRySignerCMS.SignatureVerifierCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

/**
 * Classe responsável pela verificação dos CMS's resultado das assinaturas.
 *
 */
public class VerificadorFramework extends SignatureVerifierCMS {

	/**
	 * 
	 * Construtor permitindo o uso de uma cache para armazenamento de
	 * certificados e listas de revogação.
	 * 
	 * @param cacheLCRs estratégia de cache a ser utilizada para armazenamento
	 * de listas de revogação;
	 * @param cacheCertificados estratégia de cache a ser utilizada para
	 * armazenamento de certificados de cadeia.
	 */
	public VerificadorFramework(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs,
			EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados) {
		// Both caches go straight to the superclass, which decides how revocation lists and chain
		// certificates are stored and looked up.
		super(cacheLCRs, cacheCertificados);
		
	}
	
	/**
	 * 
	 * Construtor padrão que não exige quaisquer parâmetros no construtor.
	 * 
	 */
	public VerificadorFramework() {
		
	}

}
