package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Implementa a memória cache de LCRs para as autoridades de emissão.
 * Requer o cálculo do hash do Issuer Name Principal dos certificados
 * para garantir que o certificado seja identificado de forma única.
 */
public interface ICacheX509LCR {

	/**
	 * Obtém todas as LCR em memória contidas com a chave dada.
	 * A chave deve seguir as regras da implementação da cache.
	 *
	 * @param chave Chave para identificar a autoridade emissora
	 * @return Todas as LCR em memória para a chave.
	 */
	Collection<X509LCR> getAll(Object chave);

	/**
	 * Obtém as melhores LCRs em memória que possa encontrar e retornas as mesmas.
	 * Esta lista pode ser menor que o número de autoridades emissoras, dependendo
	 * se existe LCR em memória ou não que atenda a lista dada.
	 *
	 * @param autoridades Certificados das Autoridade Emissoras
	 * @return Lista de LCRs para os certificados das autoridades
	 */
	List<X509LCR> getLCRs(List<X509Certificado> autoridades);

	/**
	 * Obtém a LCR que foi publicada na data dada, o mais próximo possível desta data.
	 *
	 * @param cadeia Cadeia de certificados
	 * @param dataAVerificar Data para procurar LCR
	 * @return Lista de LCRs utilizadas
	 */
	public List<X509LCR> getLCRs(List<X509Certificado> cadeia, Date dataAVerificar);
}
