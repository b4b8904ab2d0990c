package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando uma requisição de carimbo do tempo (TimeStampReq) não pode ser decodificada.
 */
public class ExcecaoRequisicaoInvalida extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoRequisicaoInvalida(String mensagem) {
		super(mensagem);
	}

	public ExcecaoRequisicaoInvalida(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
