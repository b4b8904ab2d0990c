package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando o conteúdo assinado não pode ser extraído da assinatura.
 */
public class ExcecaoConteudoAssinatura extends ExcecaoCMS {
	private static final long serialVersionUID = 30033741666616L;

	private static final String MENSAGEM_PADRAO2 = "Não é possível extrair o conteúdo da assinatura";

	public ExcecaoConteudoAssinatura(Throwable causa) {
		super(MENSAGEM_PADRAO2, causa);
	}

	public ExcecaoConteudoAssinatura(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
