package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando os dados informados não formam uma assinatura CMS válida.
 */
public class ExcecaoAssinaturaInvalida extends ExcecaoCMS {
	private static final long serialVersionUID = 22065059803480L;

	private static final String MENSAGEM_PADRAO2 = "Assinatura CMS inválida";

	public ExcecaoAssinaturaInvalida(Throwable causa) {
		super(MENSAGEM_PADRAO2, causa);
	}
}
