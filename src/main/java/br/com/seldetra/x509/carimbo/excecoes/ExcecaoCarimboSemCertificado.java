package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Exceção lançada quando o carimbo do tempo não traz o certificado da carimbadora.
 */
public class ExcecaoCarimboSemCertificado extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1L;

	public ExcecaoCarimboSemCertificado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCarimboSemCertificado(Throwable causa) {
		super(causa);
	}
}
