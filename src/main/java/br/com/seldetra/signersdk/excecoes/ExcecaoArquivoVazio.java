package br.com.seldetra.signersdk.excecoes;

/**
 * Exceção lançada quando o arquivo existe mas não possui conteúdo.
 */
public class ExcecaoArquivoVazio extends ExcecaoCMS {
	private static final long serialVersionUID = 18081637204963L;

	private static final String MENSAGEM_PADRAO2 = "Arquivo vazio";

	public ExcecaoArquivoVazio() {
		super(MENSAGEM_PADRAO2);
	}
}
