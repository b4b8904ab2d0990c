/*
 * Checked ExcecaoCertificado that RepositorioArquivo throws when the repository path is null, is
 * not a regular file, or cannot be opened for reading.
 */
package br.com.seldetra.x509.certificado.excecoes;

/**
 * Exceção lançada quando o arquivo indicado não existe.
 */
public class ExcecaoArquivoInexistente extends ExcecaoCertificado {

	private static final long serialVersionUID = 1L;

	public ExcecaoArquivoInexistente() {
		super();
	}

	public ExcecaoArquivoInexistente(String mensagem) {
		super(mensagem);
	}

	public ExcecaoArquivoInexistente(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
