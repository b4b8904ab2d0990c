package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando a senha de acesso ao repositório é inválida.
 */
public class ExcecaoSenhaInvalida extends ExcecaoCMS {
	private static final long serialVersionUID = 28982410369343L;

	private static final String MENSAGEM_PADRAO2 = "Senha inválida";

	public ExcecaoSenhaInvalida() {
		super(MENSAGEM_PADRAO2);
	}
}
