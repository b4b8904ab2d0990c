package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.security.cert.X509CRL;
import java.util.Collection;

/**
 * Settings for where the chain and CRLs come from: given collections, local directories, or online
 * download from distribution points.
 */
public interface ConfiguracaoCadeiaLCR {
	
	/**
	 * Atribui o caminho do diretório para obtencao da cadeia
	 * 
	 * @param caminhoCadeia
	 *            String contendo o caminho do diretório para obtencao da cadeia
	 * @throws ExcecaoCMS
	 */
	void setCaminhoCadeia(String caminhoCadeia) throws ExcecaoCMS;
	
	/**
	 * Atribui LCRs
	 * 
	 * @param lcrs
	 */
	void setLCR(Collection<X509CRL> lcrs);
	
	/**
	 * Atribui a cadeia
	 * 
	 * @throws ExcecaoCMS 
	 */
	void setCadeia(Collection<X509Certificado> collection) throws ExcecaoCMS;
	
	/**
	 * Define se a LCR deve ser baixada online
	 */
	void setObterLCROnline(boolean obterLCROnline);
	
	/**
	 * Atribui o caminho onde se encotram as LCRs
	 * 
	 * @param caminhoLCR
	 */
	void setCaminhoLCR(String caminhoLCR);

}
