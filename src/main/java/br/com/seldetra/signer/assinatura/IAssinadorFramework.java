package br.com.seldetra.signer.assinatura;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

import java.io.InputStream;
import java.util.List;

/**
 * Execução de assinatura por parte do framework, este processo pode realizar a inicialização, finalização ou ambos ao mesmo tempo.
 * 
 * <p>
 * A inicialização deve conter todas informações do documento e certificado bem como opções avançadas, porém o algoritmoHash não deve ser considerado,
 * pois estas funções só possuem um algoritmo, e então é enviando para o framework o primeiro hash, onde o desenvolvimento deve-se guardar todos
 * os hashs e realizar sua finalização posteriormente.
 *</p>
 * <p>
 * A finalização do processo, o desenvolvedor deve utilizar o mesmo contexto utilizado no processo de inicialização, onde o certificado, suite, algoritmo hash, opções avançadas 
 * sejam iguais aos do processo de inicialização.
 * </p>
 *
 */
public interface IAssinadorFramework {
	
	/**
	 * Inicialização de processo de assinatura para o Framework.
	 * @param contexto a inicialização deve conter todas as informações do documento e certificado bem como opções avançadas
	 * @return List do first hash
	 */
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
	
	/**
	 * Finalização de processo de assinatura do framework
	 * @param contexto finaliza o processo com a finalização do processo.
	 * @return Assinatura finalizado
	 */
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
	
	
	/**
	 * Inicializar Co-Assinatura
	 * @param contexto a inicialização deve conter todas as informações do documento e certificado bem como opções avançadas
	 * @return List do first hash
	 */
	public List<byte[]> inicializarCoAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
	
	
	/**
	 * Finalizar Co-Assinatura
	 * @param contexto finaliza o processo com a finalização do processo.
	 * @return Co-Assinatura finalizado
	 */
	public List<InputStream> finalizarCoAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
}
