package br.com.seldetra.signer.pdf.util;

/**
 * Define o canto do documento PDF no qual a imagem da assinatura é posicionada.
 */
public enum PosicaoImagem {
	/**
	 * Canto superior esquerdo da página.
	 */
	SUPERIOR_ESQUERDO,
	/**
	 * Canto superior direito da página.
	 */
	SUPERIOR_DIREITO,
	/**
	 * Canto inferior direito da página.
	 */
	INFERIOR_DIREITO,
	/**
	 * Canto inferior esquerdo da página (origem das coordenadas do PDF).
	 */
	INFERIOR_ESQUERDO;
}
