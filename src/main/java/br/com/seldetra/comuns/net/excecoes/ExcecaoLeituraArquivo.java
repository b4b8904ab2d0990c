package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao ler o arquivo do repositorio de chaves ou de confianca.
 */
public class ExcecaoLeituraArquivo extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	/**
	 * @param causa erro original
	 */
	public ExcecaoLeituraArquivo(Throwable causa) {
		super(causa);
	}
}
