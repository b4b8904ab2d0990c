package br.com.seldetra.signer.pdf.util;

/**
 * Define o tipo de certificacao desejada para um documento PDF
 */
public enum TipoCertificacaoPDF {
	/**
	 * Não é aceita certificação do documento. 
	 */
	NENHUMA_CERTIFICACAO,
	/**
	 * Nenhuma alteração posterior no documento é permitida. 
	 */
	DESABILITAR_QUALQUER_ALTERACAO,
	/**
	 * Preencher os formulários previsto e assinar é aceito.
	 */
	PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS,
	/**
	 * Preenchimentos e comentários são permitidos. 
	 */
	PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS;
}
