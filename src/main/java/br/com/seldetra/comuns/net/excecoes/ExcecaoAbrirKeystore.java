package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao abrir o repositorio de chaves (keystore) ou de confianca (truststore).
 */
public class ExcecaoAbrirKeystore extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param causa erro original
	 */
	public ExcecaoAbrirKeystore(Throwable causa) {
		super(causa);
	}
}
