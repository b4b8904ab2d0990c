package br.com.seldetra.signer.pdf.excecoes;

/**
 * Exceção referente ao destino do arquivo a ser salvo.
 */
public class ExcecaoDestinoInvalido extends ExcecaoSignerPDFSDK {

	private static final String mensagem = "Destino a ser salvo o arquivo inválido";
	private static final long erro = -40007;
	
	public ExcecaoDestinoInvalido() {
		super(mensagem, erro);
	}
	
	/**
	 * The arguments shadow the static defaults, so both the message and the code come from the
	 * caller.
	 */
	public ExcecaoDestinoInvalido(String mensagem, long erro) {
		super(mensagem, erro);
	}

}
