package br.jus.tjap.ic.scan;

import java.awt.image.BufferedImage;

/**
 * Página do documento: a imagem atual (depois de girada ou cortada) e o tamanho com que foi
 * scaneada.
 * 
 *
 */
public class ImagemScaneada {

	private BufferedImage imagem;
	private int altura;
	private int largura;

	public BufferedImage getImagem() {
		return imagem;
	}

	public void setImagem(BufferedImage imagem) {
		this.imagem = imagem;
	}

	public int getAltura() {
		return altura;
	}

	public void setAltura(int altura) {
		this.altura = altura;
	}

	public int getLargura() {
		return largura;
	}

	public void setLargura(int largura) {
		this.largura = largura;
	}
}
