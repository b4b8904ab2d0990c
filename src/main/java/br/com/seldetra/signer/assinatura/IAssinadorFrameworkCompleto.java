package br.com.seldetra.signer.assinatura;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;

import java.io.InputStream;
import java.util.List;

/**
* Extenção da interface {<strong>IAssinadorFramework</strong>} para contrassinatura
*/
public interface IAssinadorFrameworkCompleto extends IAssinadorFramework{
	
	/**
	 * Inicializar contra assinatura.
	 * @param contexto A inicialização deve conter todas as informações do documento e certificado, bem como opções avançadas.
	 * @return {List} do first hash.
	 */
	public List<byte[]> inicializarContraAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
	
	/**
	 * Finalizar contra assinatura.
	 * @param contexto Finaliza o processo com a finalização do processo.
	 * @return {List} do contra assinado.
	 */
	public List<InputStream> finalizarContraAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;
}
