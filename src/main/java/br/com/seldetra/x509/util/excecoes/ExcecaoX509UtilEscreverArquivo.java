package br.com.seldetra.x509.util.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção lançada quando um arquivo não pode ser escrito.
 */
public class ExcecaoX509UtilEscreverArquivo extends ExcecaoX509 {

	private static final long serialVersionUID = 1L;
}
