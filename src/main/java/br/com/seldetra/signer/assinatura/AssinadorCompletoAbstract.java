package br.com.seldetra.signer.assinatura;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

/**
 * O assinador completo possibilita a realizar contra assinaturas.
 */
public abstract class AssinadorCompletoAbstract extends AssinadorAbstract {

    protected AssinadorCompletoAbstract(IRepositorio repositorio) {
	super(repositorio);
    }

    /**
     * Executa contra assinatura nos contextos recebidos nos parâmetros.
     * @param contexto Contexto de assinaturas requeridas, conforme o padrão da assinatura.
     */
    public abstract List<InputStream> contraAssinar(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;

}
