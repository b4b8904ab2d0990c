package br.com.seldetra.signer.assinatura;

import br.com.seldetra.signer.politica.Perfil;

/**
 * Contexto de parametros de assinaturas requeridas
 */
public class ContextoAssinaturaAvancadoAbstract extends ContextoAssinaturaAbstract {

    private static final long serialVersionUID = -2886839612422682873L;

    protected Perfil perfilPolitica;

    protected Float versaoPolitica;

    protected ContextoAssinaturaAvancadoAbstract() {
    }

    /**
     * Recupera perfil.
     * 
     * @return Perfil.
     */
    public Perfil getPerfilPolitica() {
	return perfilPolitica;
    }

    /**
     * Recupera versao.
     * 
     * @return Float.
     */
    public Float getVersaoPolitica() {
	return versaoPolitica;
    }
    /**
     * Atualiza perfil.
     * 
     * @param perfilPolitica perfil a ser atualizado.
     */
    public void setPerfilPolitica(Perfil perfilPolitica) {
	this.perfilPolitica = perfilPolitica;
    }

    /**
     * Atualiza versao.
     * 
     * @param versaoPolitica versao a ser atualizado.
     */
    public void setVersaoPolitica(Float versaoPolitica) {
	this.versaoPolitica = versaoPolitica;
    }


}
