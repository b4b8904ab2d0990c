package br.com.seldetra.x509.lcr.excecoes;

/**
 * Exceção lançada quando o caminho (arquivo ou URL) de uma LCR é inválido ou inacessível.
 */
public class ExcecaoLCRCaminhoInvalido extends ExcecaoLCR {

	private static final long serialVersionUID = 1L;

	public ExcecaoLCRCaminhoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoLCRCaminhoInvalido(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoLCRCaminhoInvalido(Throwable causa) {
		super(causa);
	}
}
