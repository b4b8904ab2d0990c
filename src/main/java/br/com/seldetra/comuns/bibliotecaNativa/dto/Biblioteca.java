/*
 * Pairs a native library base name with a loaded flag, which carregarBiblioteca checks before
 * loading and sets after a successful load.
 */
package br.com.seldetra.comuns.bibliotecaNativa.dto;

import java.io.Serializable;

public final class Biblioteca implements Serializable {

	private String nome;
	private boolean carregada;

	public final String getNome() {
		return nome;
	}

	public final void setNome(final String pNome) {
		nome = pNome;
	}

	public final boolean isCarregada() {
		return carregada;
	}

	public final void setCarregada(final boolean pCarregada) {
		carregada = pCarregada;
	}
}
