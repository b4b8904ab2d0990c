package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção genérica referente a falhas ao realizar uma busca de CRLs ou qualquer tipo de
 * certificados no repositório da SUN.<br>
 */
public class ExcecaoRecuperandoCertificadoCRL extends ExcecaoCarimboPDF {
	
	private static final String mensagem = "Erro ao recuperar certificados ou crls do repositorio sun";
	/**
	 * This shares -40019 with ExcecaoInternoCrypto, so catch by type to tell the two apart.
	 */
	private static final long erro = -40019;

	public ExcecaoRecuperandoCertificadoCRL() {
		super(mensagem, erro);
	}
	
	public ExcecaoRecuperandoCertificadoCRL(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
