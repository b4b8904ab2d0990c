package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando o arquivo de repositório (PKCS#12 ou JKS) não pode ser lido.
 */
public class ExcecaoArquivoRepositorioInvalido extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoArquivoRepositorioInvalido(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
