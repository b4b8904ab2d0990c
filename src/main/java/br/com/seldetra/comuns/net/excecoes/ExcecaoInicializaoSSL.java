package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao inicializar o contexto SSL.
 */
public class ExcecaoInicializaoSSL extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param causa erro original
	 */
	public ExcecaoInicializaoSSL(Throwable causa) {
		super(causa);
	}
}
