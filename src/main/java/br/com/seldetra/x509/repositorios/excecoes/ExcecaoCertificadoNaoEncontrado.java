package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Exceção lançada quando o certificado procurado não existe no repositório.
 */
public class ExcecaoCertificadoNaoEncontrado extends ExcecaoX509Repositorio {

	private static final long serialVersionUID = 1L;

	public ExcecaoCertificadoNaoEncontrado() {
		super();
	}
}
