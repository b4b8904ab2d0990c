package br.com.seldetra.pddesdk.pdde.excecoes;

public class ExcecaoReciboInvalido extends ExcecaoPDDE {
	
	private static final long serialVersionUID = 7199554857022833762L;

	/**
	 * Construtor da exceção de recibo invalido
	 * 
	 * @param mensagem Mensagem da exceção
	 */
	private ExcecaoReciboInvalido(final String mensagem) {
		super(mensagem);
	}
}
