package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando o caminho informado não é um diretório válido.
 */
public class ExcecaoDestinoInvalido extends ExcecaoCMS {
	private static final long serialVersionUID = 25263922624289L;

	private static final String MENSAGEM_PADRAO2 = "Diretório de destino inválido";

	public ExcecaoDestinoInvalido() {
		super(MENSAGEM_PADRAO2);
	}
}
