package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando o carimbo não traz a informação de estado (PKIStatusInfo) da resposta.
 */
public class ExcecaoCarimboPKIStatusInfo extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboPKIStatusInfo() {
		super();
	}

	public ExcecaoCarimboPKIStatusInfo(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarimboPKIStatusInfo(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoCarimboPKIStatusInfo(Throwable causa) {
		super(causa);
	}
}
