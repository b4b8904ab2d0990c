package br.com.seldetra.x509.lcr.excecoes;

/**
 * Exceção lançada quando a LCR não cobre mais a data de verificação (próxima atualização já passou).
 */
public class ExcecaoLCRExpirada extends ExcecaoLCR {

	private static final long serialVersionUID = 1L;

	public ExcecaoLCRExpirada(String mensagem) {
		super(mensagem);
	}
}
