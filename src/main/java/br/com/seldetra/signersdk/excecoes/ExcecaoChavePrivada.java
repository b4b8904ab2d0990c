package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando a chave privada do signatário não pode ser obtida.
 */
public class ExcecaoChavePrivada extends ExcecaoCMS {
	private static final long serialVersionUID = 33862539760522L;

	private static final String MENSAGEM_PADRAO2 = "Chave privada não encontrada";

	public ExcecaoChavePrivada() {
		super(MENSAGEM_PADRAO2);
	}
}
