/*
 * Collects eight optional permission flags through setters, and getPermissoes folds them into
 * iText's PdfWriter ALLOW_* bitmask. Only a flag set to TRUE contributes its bits. Null and FALSE
 * both contribute nothing, so a fresh instance yields 0.
 */
package br.com.seldetra.signer.pdf.cypher.permissao;

import com.itextpdf.text.pdf.PdfWriter;

/**
 * Permissões concedidas a quem abre um PDF cifrado. Cada permissão não informada (nula) é negada.
 */
public class CifradorPermissao {

	/**
	 * Boxed Boolean so a flag can stay unset; unset and false are treated alike by getPermissoes.
	 */
	private Boolean imprimir;
	private Boolean copiar;
	private Boolean anotacoes;
	private Boolean assembly;
	private Boolean impBaixaResolucao;
	private Boolean leituraTela;
	private Boolean modificarConteudo;
	private Boolean preenchimento;

	public void setImprimir(Boolean imprimir) {
		this.imprimir = imprimir;
	}

	public void setCopiar(Boolean copiar) {
		this.copiar = copiar;
	}

	public void setAnotacoes(Boolean anotacoes) {
		this.anotacoes = anotacoes;
	}

	public void setAssembly(Boolean assembly) {
		this.assembly = assembly;
	}

	public void setImpBaixaResolucao(Boolean impBaixaResolucao) {
		this.impBaixaResolucao = impBaixaResolucao;
	}

	public void setLeituraTela(Boolean leituraTela) {
		this.leituraTela = leituraTela;
	}

	public void setModificarConteudo(Boolean modificarConteudo) {
		this.modificarConteudo = modificarConteudo;
	}

	public void setPreenchimento(Boolean preenchimento) {
		this.preenchimento = preenchimento;
	}

	/**
	 * Retorna as permissões no formato de bits do PDF (constantes ALLOW_* do {@link PdfWriter}).
	 * 
	 * @return permissões concedidas
	 */
	public int getPermissoes() {
		// Bits are OR-ed into a zero start, so the order of the lines does not matter; with
		// imprimir TRUE, copiar FALSE and the rest null, the result equals
		// PdfWriter.ALLOW_PRINTING alone.
		int permissoes = 0;
		permissoes |= permissao(imprimir, PdfWriter.ALLOW_PRINTING);
		permissoes |= permissao(copiar, PdfWriter.ALLOW_COPY);
		permissoes |= permissao(anotacoes, PdfWriter.ALLOW_MODIFY_ANNOTATIONS);
		permissoes |= permissao(assembly, PdfWriter.ALLOW_ASSEMBLY);
		permissoes |= permissao(impBaixaResolucao, PdfWriter.ALLOW_DEGRADED_PRINTING);
		permissoes |= permissao(leituraTela, PdfWriter.ALLOW_SCREENREADERS);
		permissoes |= permissao(modificarConteudo, PdfWriter.ALLOW_MODIFY_CONTENTS);
		permissoes |= permissao(preenchimento, PdfWriter.ALLOW_FILL_IN);
		return permissoes;
	}

	private static int permissao(Boolean concedida, int bits) {
		// Boolean.TRUE.equals avoids unboxing a null flag, which would throw NullPointerException.
		return Boolean.TRUE.equals(concedida) ? bits : 0;
	}
}
