package br.com.seldetra.comuns.cache.excecoes;

/**
 * Erro ao criar ou popular um cache.
 */
public class ExcecaoCache extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param mensagem
     *            - Descrição do erro.
     */
    public ExcecaoCache(final String mensagem) {
        super(mensagem);
    }
}
