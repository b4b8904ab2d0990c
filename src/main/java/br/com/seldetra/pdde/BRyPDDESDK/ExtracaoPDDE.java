package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * O que foi lido de um arquivo .pdde: o conteúdo original e o recibo (.tsr), cada um com o nome da sua entrada.
 * Ao contrário de ArquivoPDDE, o que não foi lido é devolvido como null.
 */
public final class ExtracaoPDDE {

	/** Conteúdo original. */
	private byte[] conteudoOriginal;

	/** Nome do conteúdo original. */
	private String nomeOriginal;

	/** Recibo (TimeStampResp). */
	private byte[] recibo;

	/** Nome do recibo. */
	private String nomeRecibo;

	public void setConteudoOriginal(byte[] conteudoOriginal) {
		this.conteudoOriginal = conteudoOriginal;
	}

	public byte[] getConteudoOriginal() {
		return this.conteudoOriginal;
	}

	public void setNomeOriginal(String nomeOriginal) {
		this.nomeOriginal = nomeOriginal;
	}

	public String getNomeOriginal() {
		return this.nomeOriginal;
	}

	public void setRecibo(byte[] recibo) {
		this.recibo = recibo;
	}

	public byte[] getRecibo() {
		return this.recibo;
	}

	public void setNomeRecibo(String nomeRecibo) {
		this.nomeRecibo = nomeRecibo;
	}

	public String getNomeRecibo() {
		return this.nomeRecibo;
	}
}
