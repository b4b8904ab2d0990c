package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * O que foi lido de um arquivo .pdde: o conteúdo original e o recibo (.tsr), cada um com o nome da sua entrada.
 * Ao contrário de ArquivoPDDE, o que não foi lido é devolvido como null.
 */
public final class e {

	/** Conteúdo original. */
	private byte[] a;

	/** Nome do conteúdo original. */
	private String a2;

	/** Recibo (TimeStampResp). */
	private byte[] b;

	/** Nome do recibo. */
	private String b2;

	public void a(byte[] conteudoOriginal) {
		this.a = conteudoOriginal;
	}

	public byte[] a() {
		return this.a;
	}

	public void a2(String nomeOriginal) {
		this.a2 = nomeOriginal;
	}

	public String a_2() {
		return this.a2;
	}

	public void b(byte[] recibo) {
		this.b = recibo;
	}

	public byte[] b() {
		return this.b;
	}

	public void b2(String nomeRecibo) {
		this.b2 = nomeRecibo;
	}

	public String b_2() {
		return this.b2;
	}
}
