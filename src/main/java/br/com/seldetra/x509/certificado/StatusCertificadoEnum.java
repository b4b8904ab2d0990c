/*
 * Enumerates the outcomes of checking one certificate in a certification chain, each paired with a
 * fixed message for the user. StatusCertificado uses that message as its description when it is
 * given none, and counts only CERTIFICADO_VALIDO as valid.
 */
package br.com.seldetra.x509.certificado;

/**
 * Resultado da verificação de um certificado da cadeia de certificação.
 */
public enum StatusCertificadoEnum {

	CERTIFICADO_VALIDO("Certificado válido!"),
	CADEIA_CERTIFICACAO_INCOMPLETA("Cadeia de certificação incompleta!"),
	CADEIA_CERTIFICACAO_INVALIDA("Cadeia de certificação inválida!"),
	CERTIFICADO_AINDA_NAO_VALIDO("O certificado ainda não é válido!"),
	CERTIFICADO_ASSINATURA_INVALIDA("A assinatura do certificado é inválida!"),
	CERTIFICADO_DESANINHADO("O certificado não foi emitido pelo certificado seguinte da cadeia!"),
	CERTIFICADO_EXPIRADO("O certificado está expirado!"),
	CERTIFICADO_INVALIDO("Certificado inválido!"),
	CERTIFICADO_NAO_CONFIAVEL("A raiz da cadeia do certificado não é confiável!"),
	CERTIFICADO_PROPOSITO_INVALIDO("O certificado não pode ser usado para este propósito!"),
	CERTIFICADO_REVOGADO("O certificado está revogado!"),
	CERTIFICADO_SEM_CAMPO_ICP_BRASIL("O certificado não possui os campos obrigatórios da ICP-Brasil!"),
	ESTADO_REVOGACAO_INDEFINIDO("Não foi possível determinar o estado de revogação do certificado!");

	/**
	 * StatusCertificado.toString returns the constant's name, not this text, so renaming a
	 * constant changes that output while editing the message does not.
	 */
	private final String descricao;

	private StatusCertificadoEnum(String descricao) {
		this.descricao = descricao;
	}

	/** @return Descrição do estado, para o usuário */
	public String getDescricao() {
		return descricao;
	}
}
