package br.com.seldetra.x509.util;

import java.math.BigInteger;

/**
 * Restrição de algoritmo de uma política de assinatura (AlgorithmConstraints da PA ICP-Brasil):
 * o algoritmo de assinatura aceito e o tamanho mínimo da chave, em bits.
 */
public class SuiteAssinatura {

	private final AlgoritmoCifragem algoritmoCifragem;

	private final BigInteger tamanhoChave;

	/**
	 * @param algoritmoCifragem Algoritmo de assinatura aceito pela política
	 * @param tamanhoChave Tamanho mínimo da chave do signatário, em bits; nulo é sem mínimo (zero)
	 */
	public SuiteAssinatura(AlgoritmoCifragem algoritmoCifragem, BigInteger tamanhoChave) {
		this.algoritmoCifragem = algoritmoCifragem;
		this.tamanhoChave = tamanhoChave == null ? BigInteger.ZERO : tamanhoChave;
	}

	/**
	 * @return Algoritmo de assinatura aceito pela política
	 */
	public AlgoritmoCifragem getAlgoritmoCifragem() {
		return algoritmoCifragem;
	}

	/**
	 * @return Tamanho mínimo da chave, em bits
	 */
	public BigInteger getTamanhoChave() {
		return tamanhoChave;
	}
}
