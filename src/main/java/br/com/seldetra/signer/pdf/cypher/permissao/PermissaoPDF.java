package br.com.seldetra.signer.pdf.cypher.permissao;

import com.itextpdf.text.pdf.PdfWriter;

/**
 * Permissões lidas de um PDF (valor /P do dicionário de cifragem).
 */
public class PermissaoPDF {

	private final int permissoes;

	/**
	 * @param permissoes - bits de permissão do PDF, como retornados por PdfReader.getPermissions()
	 */
	public PermissaoPDF(int permissoes) {
		this.permissoes = permissoes;
	}

	public boolean isImprimir() {
		return possui(PdfWriter.ALLOW_PRINTING);
	}

	public boolean isCopiar() {
		return possui(PdfWriter.ALLOW_COPY);
	}

	public boolean isAnotacoes() {
		return possui(PdfWriter.ALLOW_MODIFY_ANNOTATIONS);
	}

	public boolean isAssembly() {
		return possui(PdfWriter.ALLOW_ASSEMBLY);
	}

	public boolean isImpBaixaResolucao() {
		return possui(PdfWriter.ALLOW_DEGRADED_PRINTING);
	}

	public boolean isLeituraTela() {
		return possui(PdfWriter.ALLOW_SCREENREADERS);
	}

	public boolean isModificarConteudo() {
		return possui(PdfWriter.ALLOW_MODIFY_CONTENTS);
	}

	public boolean isPreenchimento() {
		return possui(PdfWriter.ALLOW_FILL_IN);
	}

	private boolean possui(int bits) {
		return (permissoes & bits) == bits;
	}
}
