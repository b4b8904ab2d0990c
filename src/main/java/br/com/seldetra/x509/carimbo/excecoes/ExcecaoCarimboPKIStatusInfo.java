package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando o carimbo não traz a informação de estado (PKIStatusInfo) da resposta.
 */
public class ExcecaoCarimboPKIStatusInfo extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboPKIStatusInfo(String mensagem) {
		super(mensagem);
	}
}
