package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando o diretório de LCRs ou de cadeias de certificação é inválido.
 */
public class ExcecaoDiretorioInvalido extends ExcecaoCMS {
	private static final long serialVersionUID = 24448650935585L;

	private static final String MENSAGEM_PADRAO2 = "Diretório inválido";

	public ExcecaoDiretorioInvalido() {
		super(MENSAGEM_PADRAO2);
	}

	public ExcecaoDiretorioInvalido(String diretorio) {
		super(MENSAGEM_PADRAO2 + ": " + diretorio);
	}
}
